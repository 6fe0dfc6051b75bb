/*
 * Plays one VAST ad creative on a SimplePlayer and drives the overlay, tracking and completion
 * around it. play() registers for player events and starts the ad URI; stateChanged then runs the
 * rest. The first LOADED builds the media control, sets its skip position and tracks the
 * impression. The first PLAYING after that tracks start events. Each PLAYING starts a 500 ms
 * progress loop on the handler that fires the quartile events; PAUSED and STOPPED cancel that
 * loop. STOPPED removes the overlay, unregisters and calls adCompleted. setAdClickUri and
 * setSkipOffset have to be called before LOADED, because onReady reads both.
 */
package ru.cn.ad.video.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import ru.cn.ad.video.RenderingSettings;
import ru.cn.ad.video.VAST.SkipOffset;
import ru.cn.peersay.controllers.DialogsRemoteController;
import ru.cn.player.AbstractMediaPlayer;
import ru.cn.player.SimplePlayer;
import ru.cn.utils.Logger;
import ru.cn.utils.Utils;

public final class VastPresenter implements Handler.Callback, MediaControl.Listener, SimplePlayer.SimplePlayerListener {

    public interface PresenterListener {
        void adCompleted();
        void adStarted();
    }

    public interface Tracker {
        void trackClick(Context context);
        void trackError(Context context, int error);
        void trackEvent(Context context, String event);
        void trackImpression(Context context);
    }

    private final SimplePlayer player;
    private final ViewGroup adContainer;

    private final String contentUri;
    private String adClickUri;

    private final Tracker tracker;
    private final Context context;
    private final PresenterListener listener;

    private final Handler handler;

    /**
     * These guard flags are set once and never reset, so onReady and onStarted run at most once
     * for each presenter.
     */
    private boolean adReady;
    private boolean adStarted;

    /**
     * Each quartile event is sent at most once per presenter, even while the progress loop keeps
     * running.
     */
    private boolean firstQuartileReady;
    private boolean midpointReady;
    private boolean thirdQuartileReady;

    private SkipOffset skipOffset;

    private MediaControl mediaControl;

    public VastPresenter(RenderingSettings settings, String contentUri, Tracker tracker, PresenterListener listener) {
        this.player = settings.player;
        this.adContainer = settings.container;
        this.tracker = tracker;
        this.listener = listener;

        this.contentUri = contentUri;

        this.context = player.getContext();

        // Handler(Callback) binds to the Looper of the constructing thread, so the presenter must
        // be built on a thread that has one. Progress messages then run there.
        handler = new Handler(this);
    }

    /**
     * Player error type and code are mapped to a VAST error code; any pair not listed gives 400.
     * For example, (5, 760) gives 405, and (0, 1001) and (5, 1001) both give 402.
     */
    private int getVastError(int type, int code) {
        int error = 400;

        if (type == 5) {
            switch (code) {
                case 757:
                    error = 401;
                    break;
                case 760:
                    error = 405;
                    break;
                case 1001:
                    error = 402;
                    break;
            }
        } else if (type == 0) {
            switch (code) {
                case -1004:
                    error = 401;
                    break;
                case 1001:
                    error = 402;
                    break;
            }
        }

        return error;
    }

    private void onCompleted() {
        Log.i("VastPresenter", "Completed ad");

        if (mediaControl != null) {
            View view = mediaControl.getView();
            // The container choice matches onReady, so the overlay is removed from the same group
            // it was added to.
            ViewGroup source = adContainer != null ? adContainer : (ViewGroup) player.getParent();
            source.removeView(view);
        }

        player.removeListener(this);
        listener.adCompleted();

        DialogsRemoteController.sharedInstance().onDialogDismiss(context, "ad_skip");
    }

    private void onReady() {
        // A TV build gets the TV overlay and every other build gets the mobile one.
        if (Utils.isTV()) {
            mediaControl = new TVVideoMediaControl(context);
        } else {
            mediaControl = new MobileVideoMediaControl(context);
        }

        // The overlay is clickable only when a click URI was set before LOADED. That keeps
        // onClicked from parsing a null URI.
        mediaControl.setClickable(adClickUri != null);
        mediaControl.setListener(this);

        View view = mediaControl.getView();
        ViewGroup source = adContainer != null ? adContainer : (ViewGroup) player.getParent();
        source.addView(view);

        long duration = player.getDuration();

        // If no skip offset was given, videos longer than 20000 ms get a 15-second skip. A clip of
        // exactly 20000 ms gets no skip position at all.
        if (skipOffset == null && duration > 20 * 1000) { // default - 15 seconds for videos longer than 20 seconds
            skipOffset = new SkipOffset(SkipOffset.SkipType.SkipTypeTime, 15);
        }

        if (skipOffset != null) {
            long skipTime = 0;

            switch (skipOffset.type) {
                case SkipTypePercent:
                    // The percent value multiplies the duration directly. For example, a value of
                    // 0.25 on a 40000 ms video gives a skip at 10000 ms.
                    skipTime = (long) (duration * skipOffset.value);
                    break;
                case SkipTypeTime:
                    skipTime = (long) (skipOffset.value * 1000);
                    break;
            }

            // Any skip time is capped at 15000 ms; for example, a time offset of 30 seconds gives
            // 30000, which is cut to 15000.
            if (skipTime > 15 * 1000) { // don't skip longer than 15 seconds
                skipTime = 15 * 1000;
            }

            mediaControl.setSkipPositionMs(skipTime);
        }

        mediaControl.setDuration(duration);

        // The impression is tracked as soon as the ad is loaded and the overlay is in place,
        // before playback has started.
        tracker.trackImpression(context);
    }

    private void onStarted() {
        Log.i("VastPresenter", "Started ad");

        trackEvent("start");
        trackEvent("creativeView");

        listener.adStarted();
    }

    private void trackClick() {
        Log.i("VastPresenter", "Track click " + adClickUri);

        tracker.trackClick(context);
    }

    private void trackEvent(String event) {
        Log.i("VastPresenter", "Track event " + event);

        tracker.trackEvent(context, event);
    }

    private void updateProgress() {
        int currentPosition = player.getCurrentPosition();
        int duration = player.getDuration();

        if (duration > 0) {
            // The percentage is computed with int division before it becomes a double. For
            // example, 7490 ms of 30000 gives 24, so firstQuartile is not sent yet.
            double passedPercent = currentPosition * 100 / duration;

            // If one tick jumps past several marks, every pending quartile fires in that tick, in
            // order.
            if (passedPercent >= 25 && !firstQuartileReady) {
                firstQuartileReady = true;
                trackEvent("firstQuartile");
            }

            if (passedPercent >= 50 && !midpointReady) {
                midpointReady = true;
                trackEvent("midpoint");
            }

            if (passedPercent >= 75 && !thirdQuartileReady) {
                thirdQuartileReady = true;
                trackEvent("thirdQuartile");
            }

            if (mediaControl != null) {
                mediaControl.setPosition(currentPosition);
            }
        }
    }

    public void destroy() {
        // Pending progress ticks are dropped before the player is stopped, so no tick runs after
        // destroy.
        handler.removeMessages(1);
        player.stop();
    }

    @Override
    public void endBuffering() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                updateProgress();
                // Each tick schedules the next one 500 ms later, so the loop runs until message 1
                // is removed.
                handler.sendEmptyMessageDelayed(1, 500);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onClicked() {
        trackClick();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adClickUri));
        context.startActivity(intent);
    }

    @Override
    public void onComplete() {
        // Only the complete event is sent here; overlay removal and adCompleted happen on the
        // STOPPED state.
        trackEvent("complete");
    }

    @Override
    public void onError(int type, int code) {
        int vastError = getVastError(type, code);
        tracker.trackError(context, vastError);
    }

    @Override
    public void onSkipped() {
        // Skipping tracks the skip event and then stops playback through destroy.
        trackEvent("skip");

        destroy();
    }

    public void play() {
        Logger.d("VastPresenter", "Play advertisement " + contentUri);
        // The listener is added before play so the first state changes are not missed.
        player.addListener(this);
        player.play(contentUri);
    }

    @Override
    public void qualityChanged(int quality) {
    }

    public void setAdClickUri(String uri) {
        this.adClickUri = uri;
    }

    public void setSkipOffset(SkipOffset skipOffset) {
        this.skipOffset = skipOffset;
    }

    @Override
    public void startBuffering() {
    }

    @Override
    public void stateChanged(AbstractMediaPlayer.PlayerState state) {
        Log.i("VastPresenter", "state changed " + state);

        switch (state) {
            case LOADED:
                if (!adReady) {
                    adReady = true;
                    onReady();
                }
                break;
            case PLAYING:
                // A PLAYING state before LOADED does not count as the start, but it still starts
                // the progress loop.
                if (adReady && !adStarted) {
                    adStarted = true;
                    onStarted();
                }

                handler.sendEmptyMessage(1);
                break;
            case STOPPED:
                handler.removeMessages(1);

                onCompleted();
                break;
            case PAUSED:
                handler.removeMessages(1);
                break;
        }
    }

    @Override
    public void videoSizeChanged(int width, int height) {
    }
}
