/*
 * Handles content-level commands. It starts playback of a channel or telecast in StbActivity,
 * reports what is playing, and forwards stop, next and previous to an optional listener. The
 * now-playing answer comes from ids stored by onContentChanged, which also broadcasts a changed
 * event. Queries therefore return what was last reported there, or nothing before the first call.
 */
package ru.cn.peersay.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ru.cn.peersay.IntentMessage;
import ru.cn.tw.stb.StbActivity;

public class PlayContentController implements RemoteIntentController {
	private Listener listener;
	private long currentChannelId;
	private long currentTelecastId;

	@Override
	public boolean handleMessage(Context context, IntentMessage message) {
		if (message.extras == null) {
			return false;
		}

		String command = message.extras.getString("command");
		if (command == null) {
			return false;
		}

		boolean handled = true;
		Bundle result = new Bundle();
		long channelId;
		long telecastId;

		switch (command) {
			case "tv.playback.play.content":
				Bundle extras = new Bundle();
				channelId = message.extras.getLong("channelId");
				// A channel id counts when non-zero, a telecast id only when positive. The same
				// rule holds in the now-playing reply and in onContentChanged.
				if (channelId != 0) {
					extras.putLong("channelId", channelId);
				}
				telecastId = message.extras.getLong("telecastId");
				if (telecastId > 0) {
					extras.putLong("telecastId", telecastId);
				}
				// Returns without setting a result when neither id is usable.
				if (extras.isEmpty()) {
					Log.e("PlayContentController", "No suitable content to start");
					return false;
				}
				Intent intent = new Intent(context, StbActivity.class);
				// NEW_TASK lets an activity start from a receiver's non-activity context.
				// SINGLE_TOP hands the intent to an StbActivity already on top instead of stacking
				// another.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtras(extras);
				context.startActivity(intent);
				handled = true;
				break;
			case "tv.now_playing":
				if (currentChannelId != 0) {
					result.putLong("channelId", currentChannelId);
				}
				if (currentTelecastId > 0) {
					result.putLong("telecastId", currentTelecastId);
				}
				// Always handled; with nothing playing, the result bundle is empty.
				break;
			case "tv.playback.stop":
				if (listener != null) {
					listener.onStop();
				} else {
					handled = false;
				}
				break;
			case "tv.playback.next":
				if (listener != null) {
					listener.onNext();
				} else {
					handled = false;
				}
				break;
			case "tv.playback.prev":
				if (listener != null) {
					listener.onPrevious();
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		// Play, stop, next and previous set an empty result bundle.
		if (handled) {
			message.setResult(result);
		}
		return handled;
	}

	public void onContentChanged(Context context, long channelId, long telecastId) {
		Bundle event = new Bundle();
		event.putString("event", "tv.now_playing.changed");
		// Stored unchecked before broadcasting, so a zero or negative id drops out of later
		// now-playing replies.
		currentChannelId = channelId;
		currentTelecastId = telecastId;

		if (channelId != 0) {
			event.putLong("channelId", channelId);
		}
		if (telecastId > 0) {
			event.putLong("telecastId", telecastId);
		}

		Intent intent = IntentMessage.createEventIntent(event);
		context.sendBroadcast(intent);
		Log.i("PlayContentController", "event sent " + event);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public interface Listener {
		void onStop();

		void onNext();

		void onPrevious();

	}
}
