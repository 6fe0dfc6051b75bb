/*
 * Wraps an ExoPlayer 2 instance behind the app's media player interface, so callers drive playback
 * through play, pause, seek, stop and track selection calls. play builds a media source from the
 * stored URI, starts a 20 second load timeout and prepares the player. Player callbacks then move
 * the base class state from LOADING to LOADED and then PLAYING or PAUSED. Errors are classified
 * into numeric result codes and reported to TrackingApi. Some errors that follow a first READY
 * state are retried through a delayed handler message that replays the same URI and seeks back. A
 * nested observer collects decoder names, formats and counters so that stop can report frame
 * drops.
 */
package ru.cn.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cn.api.experiments.ExperimentsManager;
import ru.cn.player.exoplayer.DefaultDatasourceFactory;
import ru.cn.player.exoplayer.DefaultInputBuffersRendererFactory;
import ru.cn.player.exoplayer.ExoPlayerUtils;
import ru.cn.player.exoplayer.SpleenyTrackSelector;
import ru.cn.statistics.TrackingApi;
import ru.cn.utils.Logger;

public final class ExoV2MediaPlayer extends AbstractMediaPlayer
        implements ExoPlayer.EventListener, SimpleExoPlayer.VideoListener, TextRenderer.Output {
    /**
     * Static, so every instance shares one bandwidth estimate; it feeds adaptive track selection
     * and the OkHttp data sources.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Used only for manual overrides in setTrack, which pin one track instead of letting adaptive
     * selection switch between tracks.
     */
    private static final TrackSelection.Factory FIXED_FACTORY = new FixedTrackSelection.Factory();

    private final DetailObserver detailObserver;
    private final Handler eventHandler;
    /**
     * Delivers the delayed recovery message that onPlayerError schedules; stop removes any pending
     * message so a stopped player is not restarted.
     */
    private final Handler recoveryHandler;

    private SpleenyTrackSelector trackSelector;
    /**
     * Reused scratch object for timeline lookups in onTimelineChanged, so no new window is
     * allocated on each timeline change.
     */
    private Timeline.Window window;
    /**
     * True when the last timeline window is not dynamic; getDuration reports -1 unless this is
     * set.
     */
    private boolean isStaticWindow;
    /**
     * Becomes true on the first READY state; onPlayerError only tries recovery after this, so a
     * stream that never started fails at once.
     */
    private boolean wasReady;

    private Uri contentUri;
    private SimpleExoPlayer player;
    private SubtitleView subtitleView;

    /**
     * Counts recovery attempts since the last READY state. canRecoverPlayer stops retrying at 5,
     * and the count also sets the retry delay.
     */
    private int recoverCount = 0;

    public ExoV2MediaPlayer(Context context) {
        super(context);

        // API level 15 and below are rejected by throwing, so the caller must handle the
        // RuntimeException and fall back to another player.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { // 4.0.x
            throw new RuntimeException("Exoplayer is not available on 4.0.x");
        }

        window = new Timeline.Window();

        eventHandler = new Handler();
        recoveryHandler = new RecoverHandler(this);

        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        // Buffers at least 15000 ms and at most 45000 ms of media. The start and rebuffer
        // thresholds come from ExoPlayerUtils and depend on the context.
        DefaultLoadControl loadControl = new DefaultLoadControl(
                allocator,
                15000,
                45000,
                ExoPlayerUtils.initialBufferDuration(context),
                ExoPlayerUtils.rebufferDuration(context)
        );

        AdaptiveTrackSelection.Factory trackSelectorFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
        trackSelector = new SpleenyTrackSelector(trackSelectorFactory);
        // Asks the selector to prefer audio tracks tagged "ru" whenever the stream offers them.
        trackSelector.setParameters(trackSelector.getParameters().withPreferredAudioLanguage("ru"));

        boolean softRenderers = ExperimentsManager.eligibleForExperiment("soft_decoders");

        // Inside the "soft_decoders" experiment, extension (software) decoders are preferred over
        // platform codecs; otherwise they are only enabled as an option.
        int rendererMode = softRenderers ?
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER :
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;

        RenderersFactory renderersFactory;
        if(ExperimentsManager.eligibleForExperiment("default_input_buffers")) {
            renderersFactory = new DefaultInputBuffersRendererFactory(context, null, rendererMode);
        } else {
            renderersFactory = new DefaultRenderersFactory(context, null, rendererMode);
        }

        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);
        player.addListener(this);
        player.setVideoListener(this);
        player.setTextOutput(this);

        detailObserver = new DetailObserver(player);
        player.setAudioDebugListener(detailObserver);
        player.setVideoDebugListener(detailObserver);

        // mSurfaceHolder belongs to the base class and may already be set before this constructor
        // runs; later surfaces arrive through setDisplay.
        if (mSurfaceHolder != null) {
            player.setVideoSurfaceHolder(mSurfaceHolder);
            mSurfaceHolder.setKeepScreenOn(true);
        }

        // Created once and returned by getSubtitleView; onCues writes cues into it.
        subtitleView = new SubtitleView(context);
    }

    /**
     * contentUri must be set before this is called. HTTP(S) URIs with a last path segment are
     * routed by that segment's extension, e.g. ".../index.m3u8" becomes HLS and ".../manifest.mpd"
     * becomes DASH, all over OkHttp. Every other case falls through to a progressive extractor
     * source.
     */
    private MediaSource buildMediaSource() {
        final String agent = ExoPlayerUtils.userAgent(context, "2.5.1");
        if (contentUri.getScheme() != null && contentUri.getScheme().startsWith("http") && contentUri.getLastPathSegment() != null) {
            final DataSource.Factory factory = new OkHttpDataSourceFactory(ExoPlayerUtils.defaultCallFactory(), agent, BANDWIDTH_METER);
            switch (Util.inferContentType(contentUri.getLastPathSegment())) {
                case C.TYPE_DASH:
                    return new DashMediaSource(contentUri, factory,
                            new DefaultDashChunkSource.Factory(factory), eventHandler, null);
                case C.TYPE_SS:
                    return new SsMediaSource(contentUri, factory,
                            new DefaultSsChunkSource.Factory(factory), eventHandler, null);
                case C.TYPE_HLS:
                    return new HlsMediaSource(contentUri, factory, eventHandler, null);
            }
        }

        // Reached for non-HTTP schemes, URIs without a path segment, and HTTP files whose
        // extension is not DASH, SmoothStreaming or HLS, such as ".../movie.mp4".
        final DataSource.Factory factory = new DefaultDatasourceFactory(context, contentUri, agent, BANDWIDTH_METER);
        return new ExtractorMediaSource(contentUri, factory, new DefaultExtractorsFactory(), eventHandler, null);
    }

    /**
     * Retries only when fewer than 5 attempts were made and the cause is a live window fall-behind
     * or an HTTP status of 500 or more. For example, 503 is retried but 404 and 403 are not. Any
     * other exception type returns false.
     */
    private boolean canRecoverPlayer(Exception e) {
        if (recoverCount < 5 && e instanceof ExoPlaybackException) {
            Throwable cause = e.getCause();
            if (cause instanceof BehindLiveWindowException) {
                return true;
            } else if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException response = (HttpDataSource.InvalidResponseCodeException) cause;
                return response.responseCode >= 500;
            }
        }

        return false;
    }

    /**
     * Returns null while the player is not READY or no mapping exists yet. Only the first renderer
     * of the requested type that has track groups is listed, and entries carry the indices that
     * setTrack needs.
     */
    private TrackInfo[] getTrackInfoByType(int trackType) {
        if (player.getPlaybackState() != ExoPlayer.STATE_READY) {
            return null;
        }

        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return null;
        }

        TrackGroupArray trackGroups = null;
        int rendererIndex = 0;
        // Stops at the first matching renderer, so tracks of a second renderer of the same type
        // never appear in the list.
        for (int index = 0; index < trackInfo.length; index++) {
            TrackGroupArray groups = trackInfo.getTrackGroups(index);
            if (groups.length == 0 || player.getRendererType(index) != trackType) {
                continue;
            }
            trackGroups = groups;
            rendererIndex = index;
            break;
        }

        if (trackGroups == null) {
            return null;
        }

        int trackIndex = 0;
        ArrayList<ExoV2TrackInfo> tracks = new ArrayList<>();
        // When captions are off, a first entry with group and track index -1 is added; setTrack
        // treats the negative track index as "disable this renderer".
        if (trackType == C.TRACK_TYPE_TEXT && !accessibility.captioningEnable) {
            tracks.add(new ExoV2TrackInfo(context.getString(R.string.disable_captioning), rendererIndex, -1, -1));
        }

        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);
            for (int formatIndex = 0; formatIndex < group.length; formatIndex++) {
                Format format = group.getFormat(formatIndex);
                // CEA-608 caption formats are left out of the list and do not consume a track
                // number.
                if (MimeTypes.APPLICATION_CEA608.equals(format.sampleMimeType)) {
                    continue;
                }
                // trackIndex numbers the listed entries for display, while formatIndex is kept for
                // selection. After a skipped CEA-608 format the two can differ.
                tracks.add(ExoV2TrackInfo.createTrackInfo(context, format, trackIndex++, rendererIndex, groupIndex, formatIndex));
            }
        }

        TrackInfo[] info = new TrackInfo[tracks.size()];
        tracks.toArray(info);

        return info;
    }

    private void setKeepScreenOn(boolean keepScreenOn) {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(keepScreenOn);
        }
    }

    @Override
    public void destroy() {
        // stop runs first while the player still exists, so the discontinuity check and
        // player.stop happen before release.
        stop();

        if (player != null) {
            player.release();
            player = null;

            contentUri = null;
            recoverCount = 0;
            wasReady = false;
        }
    }

    @Override
    public TrackInfo[] getAudioTrackInfo() {
        return getTrackInfoByType(C.TRACK_TYPE_AUDIO);
    }

    @Override
    public long getBufferPosition() {
        if (player == null) {
            return 0;
        }

        // With a known duration (VOD) this is the absolute buffered position. For live streams it
        // is the amount buffered ahead of playback, e.g. buffered 30000 minus current 25000 gives
        // 5000 ms.
        if (getDuration() > 0) {
            return player.getBufferedPosition(); // VOD
        } else {
            return player.getBufferedPosition() - player.getCurrentPosition(); // LiveStream
        }
    }

    @Override
    public int getCurrentPosition() {
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        // Live or dynamic windows report -1. So does an unknown or non-positive duration, because
        // the library's unset duration value is negative.
        if (player == null || !isStaticWindow) {
            return -1;
        }

        final long duration = player.getDuration();
        return duration > 0 ? (int) duration : -1;
    }

    @Override
    public TrackInfo[] getSubtitleTrackInfo() {
        return getTrackInfoByType(C.TRACK_TYPE_TEXT);
    }

    @Override
    public View getSubtitleView() {
        return subtitleView;
    }

    @Override
    public void onCues(List<Cue> cues) {
        // Each cue update also forces the view visible, so a hidden subtitle view reappears when
        // new cues arrive.
        subtitleView.setCues(cues);
        subtitleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        Log.d(LOG_TAG, "Error: " + exception.toString());

        // The screen is released first. params then collects details that are appended per cause,
        // and resultCode stays 0 when no branch sets it.
        setKeepScreenOn(false);
        int resultCode = 0;
        String params = "uri=" + contentUri.toString();
        Throwable cause = exception.getCause();
        // Source errors use the HTTP status or data spec; renderer errors use decoder, DRM and
        // codec details; unexpected errors only add a trace. For example, an HTTP 403 gives 756
        // and any other HTTP status gives 757, with ";code=" and the request URI appended.
        switch (exception.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    resultCode = 757;
                    HttpDataSource.InvalidResponseCodeException response = (HttpDataSource.InvalidResponseCodeException) cause;
                    if (response.responseCode == 403) {
                        resultCode = 756;
                    }

                    params += ";code=" + response.responseCode;
                    params += ";uri=" + response.dataSpec.uri.toString();
                } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
                    resultCode = 758;
                    HttpDataSource.HttpDataSourceException source = (HttpDataSource.HttpDataSourceException) cause;
                    params += ";comment=" + source.getCause().getMessage();
                    params += ";uri=" + source.dataSpec.uri.toString();
                } else if (cause instanceof BehindLiveWindowException) {
                    resultCode = 759;
                } else {
                    params += ";trace=" + cause.toString();
                }
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException initException = (MediaCodecRenderer.DecoderInitializationException) cause;
                    params += ";mime=" + initException.mimeType;
                    resultCode = 750;
                    // With no decoder name, the code is refined: a failed codec query gives 751,
                    // otherwise a required secure decoder gives 755, otherwise 750 stays. When a
                    // decoder was found, its name is appended instead.
                    if (initException.decoderName == null) {
                        if (initException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            resultCode = 751;
                        } else if (initException.secureDecoderRequired) {
                            resultCode = 755;
                        }
                    } else {
                        params += ";name=" + initException.decoderName;
                    }
                } else if (cause instanceof MediaCodecUtil.DecoderQueryException) {
                    resultCode = 751;
                } else if (cause instanceof UnsupportedDrmException) {
                    // Below API 18 any DRM failure maps to 752. From 18 on, an unsupported scheme
                    // gives 754 and every other reason gives 753.
                    if (Build.VERSION.SDK_INT < 18) {
                        resultCode = 752;
                    } else {
                        UnsupportedDrmException drmException = (UnsupportedDrmException) cause;
                        resultCode = drmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                                ? 754 : 753;
                    }
                } else if (cause instanceof ExoPlayerUtils.UnsupportedCodecException) {
                    resultCode = 760;
                    params += ";mime=" + ((ExoPlayerUtils.UnsupportedCodecException) cause).mime;
                } else {
                    params += ";trace=" + cause.toString();
                }
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                params += ";trace=" + exception.toString();
                break;
        }

        // Decoder names seen so far are attached to every error report, whatever its type.
        String codecs = detailObserver.getCodecs();
        if (codecs != null) {
            params += ";dec=" + codecs;
        }

        TrackingApi.Helper.error(context, TrackingApi.ErrorCode.UNKNOWN_ERROR, "Log_ExoPlayer2Error", resultCode, params);

        // Retry delays grow linearly: 100 ms for the first attempt, 200 ms for the second, up to
        // 500 ms for the fifth. A READY state resets the count through onPlayerStateChanged.
        if (wasReady && canRecoverPlayer(exception)) {
            Log.i(LOG_TAG, "Attempt to recover from error " + exception);
            recoverCount++;
            recoveryHandler.sendEmptyMessageDelayed(333, recoverCount * 100);
        } else {
            if (listener != null) {
                listener.onError(resultCode);
            }

            // The listener is told first, then playback is stopped, which also clears the timeout
            // and any pending recovery.
            stop();

            Logger.logException(exception);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_ENDED:
                if (listener != null) {
                    listener.onComplete();
                }

                setKeepScreenOn(false);
                setState(PlayerState.STOPPED);
                break;
            case ExoPlayer.STATE_BUFFERING:
                notifyBuffering(true);
                break;
            case ExoPlayer.STATE_IDLE:
                break;
            // Reaching READY marks a successful start. It clears the retry budget, cancels the 20
            // second load timeout started in play, and ends buffering.
            case ExoPlayer.STATE_READY:
                wasReady = true;
                recoverCount = 0;
                playerTimeoutHandler.reset();
                notifyBuffering(false);

                // LOADED is emitted once after LOADING, before PLAYING or PAUSED, so listeners see
                // the load finish separately from the play state.
                if (getState() == PlayerState.LOADING) {
                    setState(PlayerState.LOADED);
                }

                setKeepScreenOn(playWhenReady);
                setState(playWhenReady ? PlayerState.PLAYING : PlayerState.PAUSED);
                break;
        }
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Only the last window is checked. A null or empty timeline counts as not static, so
        // getDuration returns -1.
        isStaticWindow = timeline != null && timeline.getWindowCount() > 0
                && !timeline.getWindow(timeline.getWindowCount() - 1, window).isDynamic;
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float widthHeightRatio) {
        Log.i(LOG_TAG, "size changed " + width + ":" + height + " widthHeightRatio=" + widthHeightRatio);
        if (listener != null) {
            listener.videoSizeChanged(width, height, widthHeightRatio);
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void play(Uri uri) {
        if (contentUri == null || !contentUri.equals(uri)) {
            contentUri = uri;
        }

        setVolume(1.0f);

        // Clears decoder data from the previous item so the next discontinuity check and error
        // reports only describe this playback.
        detailObserver.reset();
        trackSelector.setPolicy(ExoPlayerUtils.qualityRestriction(context));

        // If READY is not reached within 20000 ms, the listener gets error 1001 and the player is
        // stopped; onPlayerStateChanged and stop reset this timer.
        playerTimeoutHandler.startTimer(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(1001);
                }

                stop();
            }
        }, 20000);

        tryGetAudioFocus();

        // Manual overrides from earlier items are dropped, and text renderers are turned on or off
        // to match the current captioning setting.
        trackSelector.clearSelectionOverrides();
        for (int rendererIndex = 0; rendererIndex < player.getRendererCount(); rendererIndex++) {
            if (player.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                trackSelector.setRendererDisabled(rendererIndex, !accessibility.captioningEnable);
            }
        }

        player.setPlayWhenReady(true);
        final MediaSource mediaSource = buildMediaSource();

        // Both flags reset position and state, so replaying the same URI, as recovery does, starts
        // from the beginning unless a seek follows.
        player.prepare(mediaSource, true, true);
        setState(PlayerState.LOADING);
    }

    @Override
    public void resume() {
        if (player != null) {
            tryGetAudioFocus();
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void seekTo(int msec) {
        if (player != null) {
            player.seekTo(msec);
        }
    }

    @Override
    public void setChangeQualityListener(ChangeQualityListener qualityListener) {
        detailObserver.setQualityListener(qualityListener);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        super.setDisplay(holder);

        if (player != null) {
            if (holder != null) {
                setKeepScreenOn(player.getPlayWhenReady());
            }

            player.setVideoSurfaceHolder(holder);
        }
    }

    @Override
    public void setTrack(TrackInfo info) {
        // Needs an entry built by getTrackInfoByType; any other TrackInfo subtype fails the cast.
        // Nothing happens while no track mapping exists.
        ExoV2TrackInfo exoTrackInfo = (ExoV2TrackInfo)info;
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return;
        }

        // A negative track index comes only from the "disable captioning" entry and turns the
        // whole renderer off.
        if (exoTrackInfo.trackIndex < 0) {
            trackSelector.setRendererDisabled(exoTrackInfo.rendererIndex, true);
        } else {
            if (trackSelector.getRendererDisabled(exoTrackInfo.rendererIndex)) {
                trackSelector.setRendererDisabled(exoTrackInfo.rendererIndex, false);
            }
            TrackGroupArray groups = trackInfo.getTrackGroups(exoTrackInfo.rendererIndex);
            // The renderer is re-enabled first if needed, then one fixed format is pinned by its
            // group and format index within that renderer.
            MappingTrackSelector.SelectionOverride override = new MappingTrackSelector.SelectionOverride(FIXED_FACTORY, exoTrackInfo.groupIndex, exoTrackInfo.trackIndex);
            trackSelector.setSelectionOverride(exoTrackInfo.rendererIndex, groups, override);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            // Runs before player.stop, while the decoder counters gathered for this playback are
            // still held by the observer.
            detailObserver.checkPlaybackDiscontinuities(context, contentUri);
            player.stop();
        }

        abandonAudioFocus();
        playerTimeoutHandler.reset();

        // Removes a pending recovery, so a user stop during the retry delay does not replay the
        // stream.
        if (recoveryHandler.hasMessages(333)) {
            recoveryHandler.removeMessages(333);
        }

        setState(PlayerState.STOPPED);
        clearSurface();
    }

    /**
     * Holds the renderer, group and format indices that setTrack needs to select or disable a
     * track, plus a display name.
     */
    private static final class ExoV2TrackInfo extends TrackInfo {
        private final int rendererIndex;
        private final int groupIndex;
        private final int trackIndex;

        ExoV2TrackInfo(String name, int rendererIndex, int groupIndex, int trackIndex) {
            super(name);
            this.rendererIndex = rendererIndex;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
        }

        public static ExoV2TrackInfo createTrackInfo(Context context, Format format, int trackNumber, int rendererIndex, int groupIndex, int trackIndex) {
            // Every occurrence of "und" in the language tag is removed. For example, number 0 with
            // language "und" gives the track label, then "1", then an empty language.
            String lang = format.language != null ? format.language.replace("und", "") : "";
            String name = context.getString(R.string.track) + " " + (trackNumber + 1) + " " + lang;
            return new ExoV2TrackInfo(name, rendererIndex, groupIndex, trackIndex);
        }
    }

    /**
     * Listens to audio and video renderer events. It records decoder names, current input formats
     * and decoder counters, and uses them for quality-change callbacks, error details and
     * frame-drop reports. The player is held weakly.
     */
    private static final class DetailObserver implements AudioRendererEventListener, VideoRendererEventListener {
        private WeakReference<SimpleExoPlayer> playerRef;

        private ChangeQualityListener qualityListener;
        private DecoderCounters videoDecoderCounters;
        private DecoderCounters audioDecoderCounters;
        private String videoCodec;
        private String audioCodec;

        private Format videoFormat;
        private Format audioFormat;

        /**
         * Counts consecutive checks that passed without a frame-drop report; it is sent with the
         * next report and reset to 0 after it.
         */
        private int successfulSequence;
        private boolean needsCheckDiscontinuity = true;

        private DetailObserver(SimpleExoPlayer player) {
            playerRef = new WeakReference<>(player);
        }

        /**
         * Returns the format chosen by the first non-null selection whose renderer has the
         * requested type, or null if the player is gone or nothing is selected.
         */
        private Format getSelectedFormat(int trackType) {
            Format selectedFormat = null;
            SimpleExoPlayer player = playerRef.get();

            if (player != null) {
                TrackSelection[] selections = player.getCurrentTrackSelections().getAll();
                for (int i = 0; i < selections.length; i++) {
                    TrackSelection selection = selections[i];
                    if (selection == null || player.getRendererType(i) != trackType) {
                        continue;
                    }

                    selectedFormat = selection.getSelectedFormat();
                    break;
                }
            }

            return selectedFormat;
        }

        /**
         * Does nothing unless both audio and video counters are present and this playback was not
         * checked yet, so audio-only or video-only playback never reports.
         */
        void checkPlaybackDiscontinuities(Context context, Uri uri) {
            if (videoDecoderCounters == null || audioDecoderCounters == null || !needsCheckDiscontinuity) {
                return;
            }

            // The flag is cleared before the sample-size test, so a short playback uses up its
            // single check without reporting.
            needsCheckDiscontinuity = false;

            // Fewer than 20 video input buffers gives ratios too noisy to judge, so the check ends
            // here.
            if (videoDecoderCounters.inputBufferCount < 20) {
                return; // skip checking,not enough data
            }

            // Example: 1000 video inputs with 80 dropped give a loss of 0.08, above the 0.05
            // drift, so a report is sent. Video rendering 950 of 1000 (0.95) against audio 880 of
            // 1000 (0.88) also reports, since the gap is 0.07.
            float framesLoss = (float) videoDecoderCounters.droppedOutputBufferCount / videoDecoderCounters.inputBufferCount;
            float videoEffectiveness = (float) videoDecoderCounters.renderedOutputBufferCount / videoDecoderCounters.inputBufferCount;
            float audioEffectiveness = (float) audioDecoderCounters.renderedOutputBufferCount / audioDecoderCounters.inputBufferCount;

            float drift = 0.05f;

            if (framesLoss > drift || Math.abs(audioEffectiveness - videoEffectiveness) > drift) {
                String params = "video=";
                List<Integer> counters = Arrays.asList(
                        videoDecoderCounters.inputBufferCount,
                        videoDecoderCounters.droppedOutputBufferCount,
                        videoDecoderCounters.skippedOutputBufferCount,
                        videoDecoderCounters.renderedOutputBufferCount,
                        videoDecoderCounters.maxConsecutiveDroppedOutputBufferCount
                );

                params += TextUtils.join(",", counters);

                counters = Arrays.asList(
                        audioDecoderCounters.inputBufferCount,
                        audioDecoderCounters.droppedOutputBufferCount,
                        audioDecoderCounters.skippedOutputBufferCount,
                        audioDecoderCounters.renderedOutputBufferCount,
                        audioDecoderCounters.maxConsecutiveDroppedOutputBufferCount
                );

                params += ";audio=" + TextUtils.join(",", counters);

                String mime = "";
                if (videoFormat != null && videoFormat.sampleMimeType != null) {
                    mime += videoFormat.sampleMimeType;
                }

                if (audioFormat != null && audioFormat.sampleMimeType != null) {
                    if (mime.length() > 0) {
                        mime += ",";
                    }

                    mime += audioFormat.sampleMimeType;
                }

                if (mime.length() > 0) {
                    params += ";mime=" + mime;
                }

                // Either decoder name may still be null here, in which case the text "null" is
                // concatenated.
                params += ";decoders=" + videoCodec + "," + audioCodec;

                params += ";seq=" + successfulSequence;

                params += ";uri=" + uri.toString();

                TrackingApi.Helper.error(context, TrackingApi.ErrorCode.UNKNOWN_ERROR, "Log_FrameDrops", 0, params);
                // Reported under the same UNKNOWN_ERROR code as player errors but with its own
                // event name, and the success streak restarts.
                successfulSequence = 0;
            } else {
                successfulSequence++;
            }
        }

        /**
         * Joins the known decoder names, video first, e.g. "videoDec,audioDec", and returns null
         * if neither decoder has initialized.
         */
        String getCodecs() {
            ArrayList<String> codecs = new ArrayList<>();

            if (videoCodec != null) {
                codecs.add(videoCodec);
            }

            if (audioCodec != null) {
                codecs.add(audioCodec);
            }

            if (codecs.size() == 0) {
                return null;
            } else {
                return TextUtils.join(",", codecs);
            }
        }

        @Override
        public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            Logger.i("ExoV2MediaPlayer", "Init audio decoder " + decoderName);
            audioCodec = decoderName;
        }

        @Override
        public void onAudioDisabled(DecoderCounters counters) {
            audioFormat = null;
            audioDecoderCounters = null;
        }

        @Override
        public void onAudioEnabled(DecoderCounters counters) {
            audioDecoderCounters = counters;
        }

        @Override
        public void onAudioInputFormatChanged(Format format) {
            // The first format after enable or reset only records the format, because audioFormat
            // is still null; later, different formats notify the quality listener with a bitrate
            // or 0.
            if (audioFormat != null && !audioFormat.equals(format) && qualityListener != null) {
                int bitrate = 0;
                Format selectedFormat = getSelectedFormat(C.TRACK_TYPE_VIDEO);
                if (selectedFormat != null) {
                    bitrate = selectedFormat.bitrate;
                }

                qualityListener.qualityChanged(bitrate);
            }
            audioFormat = format;
        }

        @Override
        public void onAudioSessionId(int sessionId) {

        }

        @Override
        public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

        }

        @Override
        public void onDroppedFrames(int count, long elapsedMs) {

        }


        @Override
        public void onRenderedFirstFrame(Surface surface) {

        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            Logger.i("ExoV2MediaPlayer", "Init video decoder " + decoderName);
            videoCodec = decoderName;
        }

        /**
         * Clearing the counters here makes checkPlaybackDiscontinuities skip, unless it ran before
         * the renderer was disabled.
         */
        @Override
        public void onVideoDisabled(DecoderCounters counters) {
            videoFormat = null;
            videoDecoderCounters = null;
        }

        @Override
        public void onVideoEnabled(DecoderCounters counters) {
            videoDecoderCounters = counters;
        }

        @Override
        public void onVideoInputFormatChanged(Format format) {
            if (videoFormat != null && !videoFormat.equals(format) && qualityListener != null) {
                int bitrate = 0;
                Format selectedFormat = getSelectedFormat(C.TRACK_TYPE_VIDEO);
                if (selectedFormat != null) {
                    bitrate = selectedFormat.bitrate;
                }

                qualityListener.qualityChanged(bitrate);
            }
            videoFormat = format;
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        }

        /**
         * Decoder names are cleared along with formats and counters, so getCodecs returns null
         * until new decoders initialize.
         */
        void reset() {
            audioCodec = null;
            videoCodec = null;

            videoFormat = null;
            audioFormat = null;

            videoDecoderCounters = null;
            audioDecoderCounters = null;

            // reset default value, will be set after first check
            needsCheckDiscontinuity = true;
        }

        void setQualityListener(ChangeQualityListener qualityListener) {
            this.qualityListener = qualityListener;
        }
    }

    /**
     * Holds the player weakly so a queued recovery message does not keep a discarded player alive.
     * If the player was collected, the message is ignored.
     */
    private static class RecoverHandler extends Handler {
        private WeakReference<ExoV2MediaPlayer> playerRef;

        public RecoverHandler(ExoV2MediaPlayer player) {
            playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 333:
                    ExoV2MediaPlayer player = playerRef.get();
                    if (player == null) {
                        break;
                    }

                    // The position is read before play, because prepare resets it. A nonzero value
                    // is sought again, so a stream that recovers mid-playback resumes near where
                    // it failed.
                    int position = player.getCurrentPosition();
                    player.play(player.contentUri);

                    if (position != 0) {
                        player.seekTo(position);
                    }
                    break;
            }
        }
    }
}
