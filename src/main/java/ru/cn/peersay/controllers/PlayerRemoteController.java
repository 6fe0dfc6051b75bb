/*
 * Bridges remote playback commands to a player set through setPlayer, and reports player state
 * changes as events. handleMessage handles nothing until a player is set. After that it maps each
 * command to a player call or query and puts any returned values into the result. onStateChanged
 * reduces the player state to one of four strings and broadcasts only when that string differs
 * from the last one, which starts as stopped.
 */
package ru.cn.peersay.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ru.cn.peersay.IntentMessage;
import ru.cn.player.AbstractMediaPlayer;

public class PlayerRemoteController implements RemoteIntentController {
	private IRemotePlayer player;
	private String currentState = "stopped";

	/**
	 * LOADED and LOADING both map to loading, and every state not listed maps to stopped.
	 */
	private static String convertState(AbstractMediaPlayer.PlayerState state) {
		String playerState;

		switch (state) {
			case LOADED:
			case LOADING:
				playerState = "loading";
				break;
			case PLAYING:
				playerState = "playing";
				break;
			case PAUSED:
				playerState = "paused";
				break;
			default:
				playerState = "stopped";
		}
		return playerState;
	}

	@Override
	public boolean handleMessage(Context context, IntentMessage message) {
		boolean handled = false;

		if (player != null) {
			String command = message.extras.getString("command");
			if (command != null) {
				handled = true;
				Bundle result = new Bundle();
				switch (command) {
					case "tv.playback.play":
						player.play();
						break;
					case "tv.playback.pause":
						player.pause();
						break;
					case "tv.playback.position":
						result.putLong("playingPosition", player.getCurrentPosition());
						// The live position is read twice and sent only when positive.
						if (player.getLivePosition() > 0) {
							result.putLong("airPosition", player.getLivePosition());
						}
						break;
					case "tv.playback.duration":
						result.putLong("duration", player.getDuration());
						break;
					case "tv.playback.seek":
						// -1 marks a missing position, so such a seek is reported unhandled. The
						// value is cast because seekTo takes an int.
						long position = message.extras.getLong("position", -1);
						if (position != -1) {
							player.seekTo((int) position);
						} else {
							handled = false;
						}
						break;
					case "tv.playback.state":
						result.putString("state", convertState(player.getState()));
						break;
					default:
						handled = false;
				}

				if (handled) {
					message.setResult(result);
				}
			}
		}

		return handled;
	}

	public void onStateChanged(Context context, AbstractMediaPlayer.PlayerState state) {
		String playerState = convertState(state);
		// Comparing the converted strings hides moves within one group, e.g. LOADING to LOADED
		// sends no event.
		if (!playerState.equals(currentState)) {
			currentState = playerState;
			Bundle event = new Bundle();
			event.putString("event", "tv.playback.state_changed");
			event.putString("state", playerState);

			Intent intent = IntentMessage.createEventIntent(event);
			context.sendBroadcast(intent);
			Log.i("PlayerRemoteController", "event sent " + event);
		}
	}

	/**
	 * Passing null stops command handling, while onStateChanged still sends events.
	 */
	public void setPlayer(IRemotePlayer player) {
		this.player = player;
	}

	public interface IRemotePlayer {
		void play();

		void pause();

		void seekTo(int position);

		AbstractMediaPlayer.PlayerState getState();

		int getCurrentPosition();

		int getLivePosition();

		int getDuration();

	}
}
