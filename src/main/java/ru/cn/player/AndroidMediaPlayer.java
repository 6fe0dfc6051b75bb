/*
 * Implements the base player on the platform MediaPlayer, moving through LOADING, LOADED, PLAYING,
 * PAUSED and STOPPED as its callbacks arrive. play arms a timeout and prepares the source
 * asynchronously. The prepared callback then applies any seek stored while not ready, requests
 * audio focus and starts output. Errors, completion and the timeout all end in stop, which resets
 * the engine for reuse or releases it when stopped during loading, and play then recreates it.
 * Buffering info events feed the base buffering notifications, and audio and subtitle tracks are
 * exposed as wrapped entries whose index selects the track.
 */
package ru.cn.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.cn.statistics.TrackingApi;

public final class AndroidMediaPlayer extends AbstractMediaPlayer {

    private final MediaPlayer.OnPreparedListener mPreparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // LOADED also cancels the load timeout through the overridden setState.
                    // Because the state is now LOADED, the pending seek below goes straight to the
                    // engine.
                    setState(PlayerState.LOADED);

                    // A stored 0 means no pending seek, so a seek to 0 requested before
                    // preparation is not replayed.
                    if (mSeekWhenPrepared != 0) {
                        seekTo(mSeekWhenPrepared);
                        mSeekWhenPrepared = 0;
                    }

                    // If the size is not known yet, the size-changed callback moves LOADED to
                    // PLAYING later. Output starts below whether or not focus was granted.
                    if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                        setState(PlayerState.PLAYING);
                    }

                    tryGetAudioFocus();
                    mp.start();
                }
            };
    private final MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener =
            new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    int videoWidth = mp.getVideoWidth();
                    int videoHeight = mp.getVideoHeight();
                    Log.d(LOG_TAG, "Video size detected: " + videoWidth + "x" + videoHeight);

                    // Only LOADED moves to PLAYING here, so size changes while playing or paused
                    // leave the state alone. The listener is told on every change.
                    if (getState() == PlayerState.LOADED) {
                        setState(PlayerState.PLAYING);
                    }

                    if (listener != null) {
                        listener.videoSizeChanged(videoWidth, videoHeight, pixelWidthRatio);
                    }
                }
            };
    private final MediaPlayer.OnCompletionListener mCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onComplete();
                    }

                    stop();
                }
            };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d(LOG_TAG, "Error: " + what + "," + extra);

            // Only the extra code reaches the listener; the what code is used just for the media
            // server report below.
            if (listener != null) {
                listener.onError(extra);
            }

            if (what == 100) {
                TrackingApi.Helper.error(context, TrackingApi.ErrorCode.UNKNOWN_ERROR,
                        "MediaServerDied", extra, null);
            }

            stop();
            // Returning true marks the error as handled, so MediaPlayer does not follow it with
            // the completion callback.
            return true;
        }
    };

    private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.w(LOG_TAG, "Info (" + what + "," + extra + ")");

            // Buffering start and end are consumed; other info codes are only logged.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                notifyBuffering(true);
                return true;
            }

            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                notifyBuffering(false);
                return true;
            }

            return false;
        }
    };

    private MediaPlayer player;

    private int mSeekWhenPrepared;
    /**
     * 1 on the listed devices and -1 elsewhere, passed unchanged to videoSizeChanged.
     */
    private final float pixelWidthRatio;

    public AndroidMediaPlayer(Context context) {
        super(context);
        pixelWidthRatio = supportsAnamorphicPixels() ? 1f : -1f;
        init();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private TrackInfo[] getTracks(int trackType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        if (!player.isPlaying()) {
            return null;
        }

        MediaPlayer.TrackInfo[] tracks = null;
        try {
            tracks = player.getTrackInfo();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to get tracks of type " + trackType);
            return null;
        }

        int index = 0;
        int typeIndex = 0;
        List<TrackInfo> trackInfos = new ArrayList<>();

        for (MediaPlayer.TrackInfo track : tracks) {
            if (track.getTrackType() == trackType) {
                TrackInfo trackInfo = AndroidTrackInfo.createTrackInfo(track, index, typeIndex);
                trackInfos.add(trackInfo);
                typeIndex++;
            }

            index++;
        }

        TrackInfo[] infos = new TrackInfo[trackInfos.size()];
        trackInfos.toArray(infos);

        return infos;
    }

    /**
     * Attaches every callback and the current surface holder, if any, so an engine recreated after
     * release picks up a holder set while none existed.
     */
    private void init() {
        player = new MediaPlayer();

        player.setOnPreparedListener(mPreparedListener);
        player.setOnVideoSizeChangedListener(mSizeChangedListener);
        player.setOnCompletionListener(mCompletionListener);
        player.setOnErrorListener(mErrorListener);
        player.setOnInfoListener(infoListener);

        if (mSurfaceHolder != null) {
            player.setDisplay(mSurfaceHolder);
        }

        player.setScreenOnWhilePlaying(true);
    }

    /**
     * True only for one manufacturer name paired with one of a fixed set of device names.
     */
    private boolean supportsAnamorphicPixels() {
        return "Eltex".equals(Build.MANUFACTURER) && ("NV312W".equals(Build.DEVICE) || "NV-310-Wac:revB".equals(Build.DEVICE) || "NV310WAC".equals(Build.DEVICE) || "NV501WAC".equals(Build.DEVICE) || "NV501".equals(Build.DEVICE));
    }

    @Override
    public void destroy() {
        // stop runs first to cancel the timer, drop focus and report STOPPED. play can still build
        // a new engine through init afterwards.
        stop();

        if (player != null) {
            player.setDisplay(null);
            player.release();
            player = null;
        }
    }

    @Override
    public TrackInfo[] getAudioTrackInfo() {
        return getTracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
    }

    @Override
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * With no engine the duration is -1, while the position above is 0.
     */
    @Override
    public int getDuration() {
        if (player != null) {
            int duration = player.getDuration();
            return duration > 86400000 ? 0 : duration;  // больше суток - не валидные данные
        }

        return -1;
    }

    @Override
    public TrackInfo[] getSubtitleTrackInfo() {
        return getTracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
            setState(PlayerState.PAUSED);
        }
    }

    @Override
    public void play(Uri uri) {
        // The timeout is 30000, or 6000 for udp URIs. When it fires, error code 1001 goes to the
        // listener and playback stops.
        int timeout = 30000;
        String url = uri.getScheme();

        if ("udp".equals(url)) {
            timeout = 6000;
        }

        // Stopping first also cancels an earlier timer and clears any pending seek.
        if (player != null) {
            stop();
        }

        playerTimeoutHandler.startTimer(new Runnable() {
            @Override
            public void run() {
                mErrorListener.onError(player, 0, 1001); // player error
            }
        }, timeout);

        if (player == null) {
            init();
        }

        // LOADING is set before preparing, so a stop during preparation releases the engine rather
        // than resetting it.
        setState(PlayerState.LOADING);

        try {
            player.setDataSource(context, uri);
            player.prepareAsync();
        } catch (IOException e) {
            // Setup failures go through the error listener with fixed extra codes, so they stop
            // playback like engine errors.
            mErrorListener.onError(player, 0, -1004);
        } catch (IllegalStateException e) {
            mErrorListener.onError(player, 0, 1002);
        }
    }

    @Override
    public void resume() {
        if (player != null) {
            tryGetAudioFocus();
            player.start();
            setState(PlayerState.PLAYING);
        }
    }

    @Override
    public void seekTo(int sec) {
        if (player != null) {
            // In PLAYING or LOADED the engine seeks at once, and in PAUSED it seeks and then
            // resumes. In STOPPED or LOADING, or with no engine, the position is stored for
            // onPrepared.
            switch (getState()) {
                case PLAYING:
                case LOADED:
                    player.seekTo(sec);
                    break;
                case PAUSED:
                    player.seekTo(sec);
                    resume();
                    break;
                default:
                    mSeekWhenPrepared = sec;
                    break;
            }
        } else {
            mSeekWhenPrepared = sec;
        }
    }

    @Override
    public void setChangeQualityListener(ChangeQualityListener listener) {
        // not support
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        // The holder stays stored in the base class even if the engine rejects it, and init
        // applies it to a later engine.
        super.setDisplay(surfaceHolder);
        try {
            if (player != null) {
                player.setDisplay(mSurfaceHolder);
            }
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    @Override
    protected void setState(PlayerState state) {
        super.setState(state);
        if (state == PlayerState.LOADED) {
            playerTimeoutHandler.reset();
        }
    }

    @Override
    public void setTrack(TrackInfo track) {
        // Ignored below Jelly Bean or with no engine. The cast requires a track from this player's
        // track lists, and any other TrackInfo type throws ClassCastException.
        if (player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            AndroidTrackInfo androidTrack = (AndroidTrackInfo) track;
            player.selectTrack(androidTrack.trackIndex);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    @Override
    public void stop() {
        // These steps run even with no engine, so the timer, focus, headset receiver and pending
        // seek are cleared on every stop.
        playerTimeoutHandler.reset();
        abandonAudioFocus();
        mSeekWhenPrepared = 0;

        if (player != null) {
            // During loading the engine is released and dropped, and play builds a new one;
            // otherwise reset keeps it for reuse. STOPPED is reported only when an engine existed.
            if (getState() == PlayerState.LOADING) {
                player.release();
                player = null;
            } else {
                player.reset();
            }

            setState(PlayerState.STOPPED);
        }

        clearSurface();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static class AndroidTrackInfo extends TrackInfo {

        final int trackIndex;

        private AndroidTrackInfo(String title, int index) {
            super(title);
            trackIndex = index;
        }

        static TrackInfo createTrackInfo(MediaPlayer.TrackInfo trackInfo, int index, int typeIndex) {
            // The title is a type label, the track's 1-based number among tracks of its type, and
            // the language with "und" removed. typeIndex 0 with language und gives "Дорожка 1 ",
            // ending in a space.
            String title = trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE ? "Субтитры" : "Дорожка";
            title += " " + Integer.toString(typeIndex + 1) + " " + trackInfo.getLanguage().replace("und", "");

            return new AndroidTrackInfo(title, index);
        }
    }
}
