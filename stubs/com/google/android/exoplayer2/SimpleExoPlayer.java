// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * prepare() loads the source on a worker thread: a failure is reported as a source error, else
 * the source's timeline (live, or not with its length) is reported, its tracks go through the
 * track selector and the player turns READY. Nothing is decoded; the position runs with the clock
 * while playing, and a source that is not live ENDS at its length.
 */
public class SimpleExoPlayer implements ExoPlayer {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Renderer[] renderers;
    private final TrackSelector trackSelector;

    private TrackGroupArray[] rendererTrackGroups;
    private TrackSelectionArray trackSelections;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long runningSince;
    private long durationMs = C.TIME_UNSET;
    private final Runnable ending = new Runnable() {
        @Override
        public void run() {
            if (isRunning() && getCurrentPosition() >= durationMs) {
                setPlaybackState(STATE_ENDED);
            } else {
                scheduleEnding();
            }
        }
    };
    /**
     * Raised by every prepare, stop and release, so a late result of an earlier prepare is dropped.
     */
    private int generation;

    SimpleExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl) {
        this.renderers = renderersFactory.createRenderers(handler);
        this.trackSelector = trackSelector;
        this.trackSelections = new TrackSelectionArray(new TrackSelection[renderers.length]);
        trackSelector.init(new TrackSelector.InvalidationListener() {
            @Override
            public void onTrackSelectionsInvalidated() {
                if (rendererTrackGroups != null) {
                    selectTracks();
                }
            }
        });
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * This setter and the five after it ignore their argument, so no video, text or debug event is
     * reported and volume and surface do nothing, unlike ExoPlayer.
     */
    public void setVideoListener(VideoListener listener) {
    }

    public void setTextOutput(TextRenderer.Output output) {
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    public void setVolume(float volume) {
    }

    public int getRendererCount() {
        return renderers.length;
    }

    public int getRendererType(int index) {
        return renderers[index].getTrackType();
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    /**
     * resetState is ignored, unlike ExoPlayer, which then also clears the timeline and manifest.
     */
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int token = ++generation;
        if (resetPosition) {
            positionMs = 0;
        }
        rendererTrackGroups = null;
        durationMs = C.TIME_UNSET;
        setPlaybackState(STATE_BUFFERING);

        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    mediaSource.load();
                } catch (IOException e) {
                    error = e;
                }

                final IOException result = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (token == generation) {
                            onSourcePrepared(mediaSource, result);
                        }
                    }
                });
            }
        }, "ExoStandInLoader").start();
    }

    private void onSourcePrepared(MediaSource mediaSource, IOException error) {
        if (error != null) {
            fail(ExoPlaybackException.createForSource(error));
            return;
        }

        rendererTrackGroups = new TrackGroupArray[renderers.length];
        for (int i = 0; i < renderers.length; i++) {
            rendererTrackGroups[i] = mediaSource.getTrackGroups(renderers[i].getTrackType());
        }

        durationMs = mediaSource.getDurationMs();
        for (EventListener listener : listeners) {
            // The manifest is always null and the window is dynamic only when the source gives no
            // duration, unlike ExoPlayer, which reports the source's own timeline and manifest.
            listener.onTimelineChanged(new Timeline(durationMs == C.TIME_UNSET), null);
        }

        if (selectTracks()) {
            runningSince = SystemClock.elapsedRealtime();
            setPlaybackState(STATE_READY);
        }
    }

    private boolean selectTracks() {
        try {
            trackSelections = new TrackSelectionArray(trackSelector.selectTracks(renderers, rendererTrackGroups));
        } catch (ExoPlaybackException e) {
            fail(e);
            return false;
        }

        for (EventListener listener : listeners) {
            // An empty TrackGroupArray is passed, where ExoPlayer passes the prepared track
            // groups.
            listener.onTracksChanged(new TrackGroupArray(), trackSelections);
        }
        return true;
    }

    private void fail(ExoPlaybackException error) {
        generation++;
        playbackState = STATE_IDLE;
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    private boolean isRunning() {
        return playbackState == STATE_READY && playWhenReady;
    }

    private void setPlaybackState(int state) {
        positionMs = getCurrentPosition();
        runningSince = SystemClock.elapsedRealtime();
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        scheduleEnding();
    }

    private void scheduleEnding() {
        handler.removeCallbacks(ending);
        if (isRunning() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(ending, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            runningSince = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            // Listeners hear of the change only in READY; ExoPlayer tells them in any state.
            if (playbackState == STATE_READY) {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
            scheduleEnding();
        }
    }

    public long getCurrentPosition() {
        long position = positionMs + (isRunning() ? SystemClock.elapsedRealtime() - runningSince : 0);
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /**
     * Nothing is buffered ahead, unlike ExoPlayer, so this is just the current position.
     */
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    public long getDuration() {
        return durationMs;
    }

    /**
     * The state never changes here, so an ENDED player stays ENDED, while ExoPlayer rebuffers
     * after a seek.
     */
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        runningSince = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
        scheduleEnding();
    }

    public void stop() {
        generation++;
        if (playbackState != STATE_IDLE) {
            setPlaybackState(STATE_IDLE);
        }
    }

    public void release() {
        generation++;
        listeners.clear();
        playbackState = STATE_IDLE;
        handler.removeCallbacks(ending);
    }
}
