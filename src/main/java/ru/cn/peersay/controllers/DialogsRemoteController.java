/*
 * Mirrors app dialogs to the remote side and routes the remote's answers back. registerDialog
 * gives each dialog a numeric id, keeps it under the caller's tag, and broadcasts a shown event. A
 * select or cancel command carrying that id removes the entry and calls the dismiss listener with
 * the chosen index or -1. onDialogDismiss covers dialogs closed locally: it removes the entry and
 * broadcasts a hidden event.
 */
package ru.cn.peersay.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.cn.peersay.IntentMessage;
import ru.cn.peersay.RemoteCommandReceiver;

public class DialogsRemoteController implements RemoteIntentController {
	private static final DialogsRemoteController instance = new DialogsRemoteController();

	private HashMap<String, DialogTag> registeredTags = new HashMap<>();
	/**
	 * Seeds ids from the clock: millis modulo 100000, divided by 100, times 1000. For example,
	 * millis ending in 12345 give 123, then 123000. The seed lies between 0 and 999000, and each
	 * dialog adds one before use.
	 */
	private long idSequence = System.currentTimeMillis() % 100000L / 100L * 1000L;

	public static DialogsRemoteController sharedInstance() {
		return instance;
	}

	@Override
	public boolean handleMessage(Context context, IntentMessage message) {
		if (message.extras == null) {
			return false;
		}

		String command = message.extras.getString("command");
		if (command == null) {
			return false;
		}

		DialogTag dialogTag;
		boolean handled = true;
		int selectedIndex;
		switch (command) {
			case "tv.dialog.select":
				// A missing dialogId reads as 0. Ids are incremented before use, so no dialog has
				// id 0, and the command is reported unhandled.
				dialogTag = findTag(message.extras.getLong("dialogId"));
				if (dialogTag != null) {
					// The entry is removed before the listener runs, so a listener that registers
					// a new dialog under the same tag keeps it.
					registeredTags.remove(dialogTag.tagName);
					// A missing optionIndex reads as 0, the first option.
					selectedIndex = message.extras.getInt("optionIndex");
					dialogTag.listener.onDismissed(selectedIndex);
				} else {
					handled = false;
				}
				break;
			case "tv.dialog.cancel":
				dialogTag = findTag(message.extras.getLong("dialogId"));
				if (dialogTag != null) {
					registeredTags.remove(dialogTag.tagName);
					dialogTag.listener.onDismissed(-1);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
		}

		return handled;
	}

	/**
	 * Linear scan, because the map is keyed by tag name rather than id.
	 */
	private DialogTag findTag(long dialogId) {
		DialogTag dialogTag = null;
		for (DialogTag tag : registeredTags.values()) {
			if (tag.id == dialogId) {
				dialogTag = tag;
				break;
			}
		}

		return dialogTag;
	}

	public void onDialogDismiss(Context context, String tag) {
		// Without the remote service package, registration and dismissal do nothing, so no tags
		// are ever stored.
		if (!RemoteCommandReceiver.isPeersayInstalled(context)) {
			return;
		}

		DialogTag dialogTag = registeredTags.get(tag);

		// A tag that was never registered, or was already removed by a remote select or cancel,
		// sends no event.
		if (dialogTag != null) {
			registeredTags.remove(tag);
			Bundle event = new Bundle();
			event.putString("event", "tv.dialog.hidden");
			event.putLong("dialogId", dialogTag.id);

			Intent intent = IntentMessage.createEventIntent(event);
			context.sendBroadcast(intent);
			Log.i("DialogsRemoteController", "event sent " + event);
		}
	}

	public void registerDialog(Context context, String tag, String title, String text, List<String> options, DismissListener dismissListener) {
		if (!RemoteCommandReceiver.isPeersayInstalled(context)) {
			return;
		}

		idSequence++;
		DialogTag dialogTag = new DialogTag(idSequence, tag, dismissListener);

		// Reusing a tag replaces the earlier entry, whose listener is then never called.
		registeredTags.put(tag, dialogTag);
		Bundle event = new Bundle();
		event.putString("event", "tv.dialog.shown");
		event.putLong("dialogId", dialogTag.id);
		event.putString("title", title);
		event.putString("text", text);
		event.putStringArrayList("options", new ArrayList<>(options));
		event.putBoolean("cancelable", false);

		Intent intent = IntentMessage.createEventIntent(event);
		context.sendBroadcast(intent);
		Log.i("DialogsRemoteController", "event sent " + event);
	}

	public interface DismissListener {
		void onDismissed(int index);
	}

	private static class DialogTag {
		public final long id;
		public final String tagName;
		public final DismissListener listener;

		DialogTag(long id, String tagName, DismissListener listener) {
			this.id = id;
			this.tagName = tagName;
			this.listener = listener;
		}
	}
}
