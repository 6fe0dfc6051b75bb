/*
 * Plays an InstreamAd preroll on the app's SimplePlayer and drives its on-screen control and
 * progress tracking. The constructor gives the ad a wrapper around the player. The wrapper turns
 * the player's state and error callbacks into the ad's AdPlayerListener calls. play() asks the ad
 * to start. setBanner then adds a media control view over the player and starts a handler loop
 * that runs every 500 ms. Each tick moves the control's position and reports start and quartile
 * events, each only once. Clicks and skips from the control go to the tracker and the ad, then
 * reach the PresenterListener as completion. destroy removes the control and stops the loop.
 */
package ru.cn.ad.video.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.my.target.ads.instream.InstreamAd;
import com.my.target.ads.instream.InstreamAdPlayer;

import ru.cn.ad.video.RenderingSettings;
import ru.cn.ad.video.ui.MediaControl;
import ru.cn.ad.video.ui.MobileVideoMediaControl;
import ru.cn.ad.video.ui.VastPresenter;
import ru.cn.player.AbstractMediaPlayer;
import ru.cn.player.SimplePlayer;

public class MyTargetVideoPresenter implements Handler.Callback, MediaControl.Listener {
    /**
     * Id of the self-rescheduling progress message; handleMessage posts it again after every tick,
     * so only destroy ends the loop.
     */
    private static final int MESSAGE_UPDATE_PROGRESS = 1;

    private final SimplePlayer player;
    private final Context context;
    private final Handler handler;
    private final ViewGroup adContainer;
    private final InstreamAd instreamAd;
    private final VastPresenter.Tracker tracker;

    /**
     * These flags are set once and never reset, so each event is reported at most once per
     * presenter instance.
     */
    private boolean adStarted;
    private boolean firstQuartileReady;
    private boolean midpointReady;
    private boolean thirdQuartileReady;

    private PresenterListener listener;
    private MediaControl mediaControl;

    public MyTargetVideoPresenter(RenderingSettings settings, InstreamAd instreamAd, VastPresenter.Tracker tracker) {

        this.player = settings.player;
        this.adContainer = settings.container;
        this.tracker = tracker;
        this.context = player.getContext();
        this.instreamAd = instreamAd;
        // The Handler binds to the Looper of the thread that builds the presenter, and it delivers
        // its messages to handleMessage.
        this.handler = new Handler(this);

        // The wrapper registers itself as a listener on the player here, so player callbacks reach
        // the ad from construction onwards.
        this.instreamAd.setPlayer(new MTGVideoPlayer(player));
    }

    private void trackClick() {
        tracker.trackClick(context);
    }

    private void trackEvent(String event) {
        tracker.trackEvent(context, event);
    }

    /**
     * Runs only from the loop that setBanner starts, so mediaControl is already set here.
     */
    private void updateProgress() {
        int position = player.getCurrentPosition();
        int duration = player.getDuration();

        // Skips the whole tick while the duration is unknown (zero or negative), so no event fires
        // and the control is not moved before the media is loaded.
        if (duration > 0) {
            // The division is done in int before the result widens to double, so it truncates. For
            // example, position 7400 and duration 30000 give 740000 / 30000 = 24, so the first
            // quartile is not yet reached.
            double progress = position * 100 / duration;

            if (!adStarted) {
                adStarted = true;
                // The start event fires on the first tick that has a positive duration, even if
                // the position is still 0.
                trackEvent("1");
            }

            if (progress >= 25 && !firstQuartileReady) {
                firstQuartileReady = true;
                trackEvent("2");
            }

            if (progress >= 50 && !midpointReady) {
                midpointReady = true;
                trackEvent("3");
            }

            if (progress >= 75 && !thirdQuartileReady) {
                thirdQuartileReady = true;
                trackEvent("4");
            }

            mediaControl.setPosition(position);
        }
    }

    public void destroy() {
        if (mediaControl != null) {
            View ctrlView = mediaControl.getView();
            // This picks the parent the same way setBanner does, so the view is removed from the
            // container it was added to.
            ViewGroup parent = adContainer != null ? adContainer : (ViewGroup) player.getParent();

            parent.removeView(ctrlView);
        }

        // Drops any pending tick; without this the loop would keep calling updateProgress after
        // teardown.
        handler.removeMessages(MESSAGE_UPDATE_PROGRESS);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages other than the progress tick are reported as not handled.
        boolean handled = true;

        switch (msg.what) {
        case MESSAGE_UPDATE_PROGRESS:
            updateProgress();
            handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, 500);
            break;
        default:
            handled = false;
        }

        return handled;
    }

    @Override
    public void onClicked() {
        // Order: record the click, let the ad handle it, then report the ad as finished to the
        // listener.
        trackClick();
        instreamAd.handleClick();

        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public void onSkipped() {
        // Records the skip before telling the ad to skip, then reports completion just as a click
        // does.
        trackEvent("7");
        instreamAd.skip();

        if (listener != null) {
            listener.onComplete();
        }
    }

    public void play() {
        // Only starts the ad; the ad then drives the player through the wrapper's playAdVideo and
        // related calls.
        instreamAd.startPreroll();
    }

    /**
     * Builds a new control on every call, attaches it to the ad container or else to the player's
     * parent, and starts the progress loop.
     */
    void setBanner(InstreamAd.InstreamAdBanner banner) {

        mediaControl = new MobileVideoMediaControl(context);
        mediaControl.setClickable(true);
        mediaControl.setListener(this);

        View ctrlView = mediaControl.getView();
        ViewGroup parent = adContainer != null ? adContainer : (ViewGroup) player.getParent();

        parent.addView(ctrlView);

        // The duration is read from the player at this moment and passed to the control as it is.
        long duration = player.getDuration();

        if (banner.allowClose) {
            // allowCloseDelay is in seconds and the control takes milliseconds; for example, 5.0
            // becomes 5000 ms.
            mediaControl.setSkipPositionMs((long) (banner.allowCloseDelay * 1000f));
        }

        mediaControl.setDuration(duration);

        // The first tick runs at once; later ticks follow every 500 ms.
        handler.sendEmptyMessage(MESSAGE_UPDATE_PROGRESS);
    }

    public void setListener(PresenterListener listener) {
        this.listener = listener;
    }

    interface PresenterListener {
        void onComplete();
    }

    /**
     * Implements InstreamAdPlayer on top of SimplePlayer. It converts millisecond positions to
     * seconds for the ad and maps player states onto the ad's listener callbacks. The player
     * itself serves as the ad's view.
     */
    private static final class MTGVideoPlayer implements InstreamAdPlayer, SimplePlayer.SimplePlayerListener {
        private final SimplePlayer player;
        private AdPlayerListener adPlayerListener;
        /**
         * Makes destroy act only once. After destroy, stopAdVideo no longer touches the player.
         */
        private boolean destroyed = false;

        MTGVideoPlayer(SimplePlayer player) {

            this.player = player;
            this.player.addListener(this);
        }

        @Override
        public void destroy() {
            if (!destroyed) {
                destroyed = true;

                player.removeListener(this);
                player.stop();
            }
        }

        @Override
        public void endBuffering() {
        }

        @Override
        public InstreamAdPlayer.AdPlayerListener getAdPlayerListener() {
            return adPlayerListener;
        }

        @Override
        public float getAdVideoDuration() {
            // The cast happens before the division, so the fraction is kept: 15500 ms becomes 15.5
            // seconds.
            return (float) player.getDuration() / 1000;
        }

        @Override
        public float getAdVideoTimeElapsed() {
            return (float) player.getCurrentPosition() / 1000;
        }

        @Override
        public View getView() {
            return player;
        }

        @Override
        public void onComplete() {
            if (adPlayerListener != null) {
                adPlayerListener.onAdVideoCompleted();
            }
        }

        @Override
        public void onError(int playerType, int errorCode) {
            if (adPlayerListener != null) {
                // Only the error code reaches the ad, as text; playerType is dropped.
                adPlayerListener.onAdVideoError(String.valueOf(errorCode));
            }
        }

        @Override
        public void pauseAdVideo() {
            player.pause();
        }

        @Override
        public void playAdVideo(Uri uri, int width, int height) {
            // The requested width and height are ignored; the player just plays the URI.
            player.play(uri);
        }

        @Override
        public void qualityChanged(int quality) {
        }

        @Override
        public void resumeAdVideo() {
            player.resume();
        }

        @Override
        public void setAdPlayerListener(AdPlayerListener listener) {
            adPlayerListener = listener;
        }

        @Override
        public void setVolume(float volume) {
            // Applies the volume to the player, then reports the same value back to the ad.
            player.setVolume(volume);

            if (adPlayerListener != null) {
                adPlayerListener.onVolumeChanged(volume);
            }
        }

        @Override
        public void startBuffering() {
        }

        @Override
        public void stateChanged(AbstractMediaPlayer.PlayerState state) {
            // LOADED maps to started, PLAYING to resumed, PAUSED to paused and STOPPED to stopped;
            // all other states are ignored. Each call checks for a listener, since the ad may not
            // have set one yet.
            switch (state) {
            case LOADED:
                if (adPlayerListener != null) {
                    adPlayerListener.onAdVideoStarted();
                }
                break;
            case PLAYING:
                if (adPlayerListener != null) {
                    adPlayerListener.onAdVideoResumed();
                }
                break;
            case PAUSED:
                if (adPlayerListener != null) {
                    adPlayerListener.onAdVideoPaused();
                }
                break;
            case STOPPED:
                if (adPlayerListener != null) {
                    adPlayerListener.onAdVideoStopped();
                }
                break;
            }
        }

        @Override
        public void stopAdVideo() {
            if (!destroyed) {
                player.stop();
            }
        }

        @Override
        public void videoSizeChanged(int width, int height) {
        }
    }
}
