/*
 * Sends one counter hit per call: it puts the device UUID in place of the uuid text in a fixed
 * URL, appends a random integer and sends the request asynchronously.
 */
package ru.cn.statistics;

import android.content.Context;

import java.util.Random;

import ru.cn.utils.Utils;
import ru.cn.utils.http.HttpClient;

public class AdCounter {

	public static void Logging(Context context) {
		int randomNum = new Random().nextInt();
		String str =
				"http://www.tns-counter.ru/V13a**uuid**cn_ru/ru/CP1251/tmsec=peerstv_android/";
		str = str.replaceAll("uuid", Utils.getUUID(context));
		// The random suffix, which may be negative, makes each request URL differ.
		String counterUrl = str + Integer.toString(randomNum);
		HttpClient.sendRequestAsync(counterUrl, null);
	}
}
