/*
 * Expands bracketed macros in VAST URLs and strips any that are left unresolved.
 */
package ru.cn.ad.video.VAST;

import android.content.Context;

import java.util.Random;

import ru.cn.utils.Utils;

public class VASTUtils {

	public static String resolveErrorUri(String errorUri, int errorCode) {
		errorUri = errorUri.replace("[ERRORCODE]",
				String.valueOf(errorCode));

		// Every other macro is removed: "e=[ERRORCODE]&t=[TS]" with code 405 becomes "e=405&t=".
		return errorUri.replaceAll("\\[.*?\\]", "");
	}

	public static String resolveVASTAdTagMacros(Context context, String vastAdTag) {
		Random random = new Random();

		vastAdTag = vastAdTag.replace("[CACHEBUSTING]", String.valueOf(random.nextInt()));

		String uid = Utils.getGadId(context);
		// Without an id the macro is left in place for the final replaceAll, which deletes it.
		if (vastAdTag.contains("[USER_ID]") && uid != null)
			vastAdTag = vastAdTag.replace("[USER_ID]", uid);

		vastAdTag = vastAdTag.replace("[INSTALL_ID]", Utils.getUUID(context));

		return vastAdTag.replaceAll("\\[.*?\\]", "");
	}

}
