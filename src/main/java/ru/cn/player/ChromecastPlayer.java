/*
 * Adapts a Cast session's RemoteMediaClient to the AbstractMediaPlayer contract, so the app can
 * drive playback on a cast receiver. play() builds a MediaInfo for the URI and loads it remotely.
 * pause(), resume() and seekTo() send commands whose result callbacks update the local
 * PlayerState. Receiver status updates reach onStatusUpdated(), which maps the remote player state
 * to PlayerState and to listener completion or error calls. The mediaStatus field marks that
 * loaded media is active, and pendingSeek with lastPosition carries a seek until the receiver can
 * apply it. destroy() detaches the listener and callbacks and nulls the client, so no further
 * commands should follow it.
 */
package ru.cn.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class ChromecastPlayer extends AbstractMediaPlayer implements RemoteMediaClient.Listener {
	private CastSession castSession;
	private RemoteMediaClient remoteMediaPlayer;
	/**
	 * Non-null only after a status with media info has arrived for the current load; play, stop
	 * and the idle states reset it, and seekTo, stop and play check it.
	 */
	private MediaStatus mediaStatus;

	/**
	 * Requested seek position in milliseconds, also used as the start offset of the next load
	 * while pendingSeek is set.
	 */
	private int lastPosition;
	private boolean pendingSeek;

	private Uri contentUri;

	public ChromecastPlayer(Context context, CastSession castSession) {
		super(context);

		this.castSession = castSession;
		this.remoteMediaPlayer = this.castSession.getRemoteMediaClient();

		// If the receiver already reports a media status, it is stopped so this player starts from
		// an empty remote session.
		if (this.remoteMediaPlayer.getMediaStatus() != null) {
			this.remoteMediaPlayer.stop();
		}

		this.remoteMediaPlayer.addListener(this);

		// Routes receiver messages on the media namespace to the client; a failure here is only
		// logged, so construction still succeeds.
		try {
			this.castSession.setMessageReceivedCallbacks(this.remoteMediaPlayer.getNamespace(),
					this.remoteMediaPlayer);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Exception while creating media channel", e);
		}
	}

    @Override
    public void destroy(){
        // stop() runs first while the client is still set, then callbacks and the listener are
        // detached; afterwards getCurrentPosition returns 0 and getDuration returns -1.
        stop();
        try {
            this.castSession.removeMessageReceivedCallbacks(this.remoteMediaPlayer.getNamespace());
        } catch (IOException e) {
			Log.d(LOG_TAG, e.toString());
        }
        this.remoteMediaPlayer.removeListener(this);

        this.remoteMediaPlayer = null;
    }

	@Override
	public int getCurrentPosition() {
		// While a seek is unconfirmed the requested position is reported, so after seekTo(30000)
		// the UI shows 30000 rather than the stream's old position.
		if(pendingSeek) return lastPosition;

		return remoteMediaPlayer != null ? (int) remoteMediaPlayer.getApproximateStreamPosition() : 0;
	}

	@Override
	public int getDuration() {
		return remoteMediaPlayer != null ? (int) remoteMediaPlayer.getStreamDuration() : -1;
	}

	@Override
	public void pause() {
		if (castSession.isConnected()) {
			// The state becomes PAUSED only when the receiver confirms; a failed pause leaves the
			// state unchanged.
			remoteMediaPlayer.pause()
					.setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
						@Override
						public void onResult(RemoteMediaClient.MediaChannelResult result) {
							if (!result.getStatus().isSuccess()) {
								return;
							}

							setState(PlayerState.PAUSED);
						}
					});
		}
	}

	@Override
	public void play(Uri uri) {
		// Playing the same URI while media is active is a no-op; a new URI clears the position and
		// status before loading.
		if(uri.equals(contentUri) && mediaStatus != null) return;

		this.contentUri = uri;

		lastPosition = 0;
		mediaStatus = null;

		setState(PlayerState.LOADING);

		prepareToPlay();
	}

	private void prepareToPlay(){
		// Without a connection, error code 1 is reported and nothing is sent to the receiver.
		if (!castSession.isConnected()) {
			if(listener != null){
			    listener.onError(1);
            }
			setState(PlayerState.STOPPED);
			return;
		}

		MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
		mediaMetadata.putString(MediaMetadata.KEY_TITLE, "Peers.TV");

		MediaInfo mediaInfo = new MediaInfo.Builder(contentUri.toString()).setContentType("application/x-mpegurl")
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setMetadata(mediaMetadata)
				.build();

		// Success moves only to LOADED; PLAYING arrives later through onStatusUpdated. On failure
		// the Cast status code is forwarded, then stop() runs.
		ResultCallback<RemoteMediaClient.MediaChannelResult> resultCallback = new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
			@Override
			public void onResult(RemoteMediaClient.MediaChannelResult result) {
				Status status = result.getStatus();

				if (status.isSuccess()) {
					Log.d(LOG_TAG, "Media loaded successfully");
					setState(PlayerState.LOADED);
				} else {
					Log.d(LOG_TAG, "Failed to load media: " + status.getStatusMessage());

					if(listener != null) {
						listener.onError(status.getStatusCode());
					}

					stop();
				}
			}
		};

		try {
			// A seek requested before loading becomes the start offset; the load uses autoplay,
			// and pendingSeek is cleared once the request is sent, without waiting for its result.
			long position = pendingSeek ? lastPosition : 0;

			remoteMediaPlayer.load(mediaInfo, true, position)
					.setResultCallback(resultCallback);

			pendingSeek = false;
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Problem occurred with media during loading", e);
			if(listener != null) {
				listener.onError(0);
			}
			stop();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Problem opening media during loading", e);
			if(listener != null) {
				listener.onError(0);
			}
			stop();
		}
	}

	@Override
	public void resume() {
		if (castSession.isConnected()) {
			// The state becomes PLAYING only when the receiver confirms the play command.
			remoteMediaPlayer.play()
					.setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
						@Override
						public void onResult(RemoteMediaClient.MediaChannelResult result) {
							if (!result.getStatus().isSuccess()) {
								return;
							}

							Log.d(LOG_TAG, "play");
							setState(PlayerState.PLAYING);
						}
					});
		}
	}

	@Override
	public void seekTo(int msec) {
		// The position is stored before the checks below, so without loaded media it is applied
		// later, either by onStatusUpdated or as the next load's start offset.
		this.lastPosition = msec;
		pendingSeek = true;

		if(mediaStatus == null || remoteMediaPlayer == null) return;

		// resume state after seek: 1 - play, 2 - pause
		int status = getState() == PlayerState.PLAYING ? 1 : 2;

		// pendingSeek is cleared only on success, so a failed seek is sent again on the next
		// PLAYING or PAUSED status.
		ResultCallback<RemoteMediaClient.MediaChannelResult> resultCallback = new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
			@Override
			public void onResult(RemoteMediaClient.MediaChannelResult result) {
				if (result.getStatus().isSuccess()) {
					pendingSeek = false;
				}
			}
		};

        remoteMediaPlayer.seek(msec, status).setResultCallback(resultCallback);
    }

	/**
	 * Quality listeners, track selection and volume have no effect on this player.
	 */
	@Override
	public void setChangeQualityListener(ChangeQualityListener listener) {

	}

	@Override
	public void setTrack(TrackInfo trackInfo) {

	}

	@Override
	public void setVolume(float leftVolume) {

	}

	@Override
	public void stop() {
		// When disconnected no remote stop is sent and mediaStatus is kept, but the local state
		// still becomes STOPPED.
		if (castSession.isConnected()) {
			if (remoteMediaPlayer != null && mediaStatus != null) {
				remoteMediaPlayer.stop();
			}
			mediaStatus = null;
		}

		setState(PlayerState.STOPPED);
	}

	@Override
	public void onAdBreakStatusUpdated() {
	}

	@Override
	public void onStatusUpdated() {
		// After destroy() status updates are ignored.
		if(remoteMediaPlayer == null) return;

		MediaStatus mediaStatus = remoteMediaPlayer.getMediaStatus();

		// Statuses without media info are skipped, so mediaStatus is set only once media is
		// present.
		if (null == mediaStatus || mediaStatus.getMediaInfo() == null) {
			return;
		}

		// Only the first status after a load is stored; later ones are read from the local
		// variable for this call only.
		if(this.mediaStatus == null){
			this.mediaStatus = mediaStatus;
		}

		switch (mediaStatus.getPlayerState()){
			case MediaStatus.PLAYER_STATE_PAUSED:
				setState(PlayerState.PAUSED);

				// Once the receiver is paused or playing, a pending seek is sent again through
				// seekTo.
				if(pendingSeek)
					seekTo(lastPosition);

				break;
			// Buffering and unknown states leave the local state unchanged.
			case MediaStatus.PLAYER_STATE_BUFFERING:
				break;
			case MediaStatus.PLAYER_STATE_IDLE:
				int idleReason = mediaStatus.getIdleReason();
				Log.i(LOG_TAG, "Idle state:" + String.valueOf(idleReason));

				// Finished reports completion, error reports code 0, and interrupted calls stop();
				// any other idle reason changes nothing.
				switch (idleReason){
					case MediaStatus.IDLE_REASON_FINISHED:
						this.mediaStatus = null;
						if(listener != null)
							listener.onComplete();

						setState(PlayerState.STOPPED);
						break;
					case MediaStatus.IDLE_REASON_ERROR:
						this.mediaStatus = null;
						if(listener != null)
							listener.onError(0);

						setState(PlayerState.STOPPED);
						break;
					case MediaStatus.IDLE_REASON_INTERRUPTED:
						// Because mediaStatus is cleared first, the following stop() sends no
						// remote stop and only sets STOPPED.
						this.mediaStatus = null;
						stop();
						break;
				}
				break;
			case MediaStatus.PLAYER_STATE_PLAYING:
				setState(PlayerState.PLAYING);

				if(pendingSeek)
					seekTo(lastPosition);

				break;
			case MediaStatus.PLAYER_STATE_UNKNOWN:
				break;
		}
	}

	@Override
	public void onQueueStatusUpdated() {
	}

	@Override
	public void onMetadataUpdated() {
	}

	@Override
	public void onPreloadStatusUpdated() {
	}

	@Override
	public void onSendingRemoteMediaRequest() {
	}

	@Override
	public void onAudioBecomingNoisy() {

	}
}
