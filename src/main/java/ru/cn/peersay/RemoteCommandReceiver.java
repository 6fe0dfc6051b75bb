/*
 * Receives remote-control broadcasts and ignores those without the expected MIME type. Each parsed
 * command is offered to the attached controllers in attach order, stopping at the first that
 * reports it handled. If none does, a fixed PlayContentController instance gets a turn, so
 * commands can be answered even while the list is empty. Every well-formed message gets a reply
 * broadcast carrying whether it was handled.
 */
package ru.cn.peersay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.cn.peersay.controllers.PlayContentController;
import ru.cn.peersay.controllers.RemoteIntentController;

public class RemoteCommandReceiver extends BroadcastReceiver {
	/**
	 * Static list shared by all receiver instances, in attach order. An instance attached twice is
	 * asked twice, and remove drops only one occurrence per call.
	 */
	private static final List<RemoteIntentController> controllers = new ArrayList<>();
	private static final RemoteIntentController coldStartHandler = new PlayContentController();
	/**
	 * Null means not checked yet. Afterwards the answer is cached for the life of the process, so
	 * later installs or removals are not seen.
	 */
	private static Boolean peersayInstalled;

	public static void attachController(RemoteIntentController controller) {
		controllers.add(controller);
	}

	public static void detachController(RemoteIntentController controller) {
		controllers.remove(controller);
	}

	public static boolean isPeersayInstalled(Context context) {
		if (peersayInstalled != null) {
			return peersayInstalled;
		}

		try {
			// Only whether the lookup throws matters; the returned package info is ignored.
			context.getPackageManager().getPackageInfo("com.ntk.peersremoteservice", PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS);
			peersayInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			peersayInstalled = false;
		}

		return peersayInstalled;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"application/dorvolio.peerstv".equals(intent.getType())) {
			return;
		}

		IntentMessage message = IntentMessage.createFromIntent(intent);
		if (message != null) {
			Log.i("RemoteCommandReceiver", "Command received " + message.extras);

			boolean messageHandled = false;

			for (RemoteIntentController controller : controllers) {
				if (controller.handleMessage(context, message)) {
					messageHandled = true;
					break;
				}
			}

			if (!messageHandled) {
				messageHandled = coldStartHandler.handleMessage(context, message);
			}

			// A state query that nobody handled still gets a stopped state in its result, while
			// messageHandled stays false.
			if (!messageHandled && "tv.playback.state".equals(message.extras.getString("command"))) {
				Bundle result = new Bundle();
				result.putString("state", "stopped");
				message.setResult(result);
			}

			Intent resultIntent = message.createResultIntent(messageHandled);
			context.sendBroadcast(resultIntent);
			Log.i("RemoteCommandReceiver", "Result sent " + resultIntent.getExtras());
		} else {
			Log.e("RemoteCommandReceiver", "Malformed message " + intent.toString());
		}
	}


}
