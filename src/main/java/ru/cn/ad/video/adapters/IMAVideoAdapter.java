/*
 * Plays VAST ads through the Google IMA SDK on the app's own SimplePlayer. load builds an ads
 * loader, a display container backed by the inner IMAVideoPlayer, and a request for the configured
 * tag. onAdsManagerLoaded keeps the returned manager and reports onAdLoaded. show places the ad
 * view in the host container, attaches the player and initialises the manager, whose LOADED event
 * then starts playback. Ad events go to tracking under numeric ids, errors are tracked at most
 * once per load, and destroy tears everything down and reports onAdEnded.
 */
package ru.cn.ad.video.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.cn.ad.video.RenderingSettings;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.player.AbstractMediaPlayer;
import ru.cn.player.SimplePlayer;
import ru.cn.player.youtube.YoutubeParser;
import ru.cn.player.youtube.YoutubeVideo;
import ru.cn.statistics.TrackingApi;
import ru.cn.utils.Logger;

public class IMAVideoAdapter extends VideoAdAdapter
        implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, AdsLoader.AdsLoadedListener {

    /**
     * VAST tag URL taken from the ad system's "vast_ad_tag" parameter and sent with every request
     * built in load.
     */
    private final String vastTag;
    private final ImaSdkFactory sdkFactory;
    /**
     * Recreated on each load; bridges IMA's player calls to the SimplePlayer attached in show.
     */
    private IMAVideoPlayer adVideoPlayer;

    /**
     * Null until onAdsManagerLoaded and again after destroy; handleError uses this to tell a
     * failed load from a failure during an ad.
     */
    private AdsManager adsManager;
    private ViewGroup adContainer;
    /**
     * Limits each load to one error report: load sets it, and the first trackError call clears it,
     * whether the error came from the SDK or the player.
     */
    private boolean needHandleError = true;

    public IMAVideoAdapter(Context context, AdSystem adSystem, String placeId) {
        super(context, adSystem, placeId);

        this.vastTag = adSystem.getParamOrThrow("vast_ad_tag");
        this.sdkFactory = ImaSdkFactory.getInstance();
    }

    /**
     * Without a manager the ad never loaded, so the listener gets onError; once a manager exists
     * the failure ends the ad through destroy, which reports onAdEnded instead.
     */
    private void handleError(AdError.AdErrorCode code) {
        Log.i("IMAVideoAdapter", "error with code " + code);
        trackError(code);

        if (adsManager == null) {
            if (listener != null) listener.onError();
        } else {
            destroy();
        }
    }

    private void trackError(AdError.AdErrorCode code) {
        if (!needHandleError) return;

        needHandleError = false;

        // Load failures and playback failures go to different tracking codes, and other codes are
        // not sent. The flag is already cleared either way, so a later trackable error in the same
        // load is not reported.
        switch (code) {
            case INTERNAL_ERROR:
            case VAST_MALFORMED_RESPONSE:
            case UNKNOWN_AD_RESPONSE:
            case VAST_TOO_MANY_REDIRECTS: {
                // Params are semicolon-separated key=value pairs; place "p1" on network 5 gives
                // "place_id=p1;network_id=5".
                String params = "place_id=" + placeId;
                params += ";network_id=" + adSystem.id;
                TrackingApi.Helper.error(context, TrackingApi.ErrorCode.ADV_ERROR_LOAD_BANNER, "ImaSDK", code.getErrorNumber(), params);
            }
            break;

            case VIDEO_PLAY_ERROR:
            case VAST_LINEAR_ASSET_MISMATCH:
            case VAST_ASSET_NOT_FOUND: {
                String params = "place_id=" + placeId;
                params += ";network_id=" + adSystem.id;
                // Ad details are appended only when a manager and a current ad exist, each skipped
                // when null, e.g. "place_id=p1;network_id=5;ad_id=abc".
                if (adsManager != null && adsManager.getCurrentAd() != null) {
                    Ad currentAd = adsManager.getCurrentAd();
                    if (currentAd.getAdSystem() != null) {
                        params += ";ad_system=" + currentAd.getAdSystem();
                    }
                    if (currentAd.getAdId() != null) {
                        params += ";ad_id=" + currentAd.getAdId();
                    }
                    if (currentAd.getTitle() != null) {
                        params += ";banner_title=" + currentAd.getTitle();
                    }
                }
                TrackingApi.Helper.error(context, TrackingApi.ErrorCode.ADV_ERROR_PLAY, "ImaSDK", code.getErrorNumber(), params);
            }
            break;

            default:
                // not trackable
        }
    }

    /**
     * Reports a playback event for the ad now playing. The LinkedHashMap keeps the order
     * banner_id, banner_title, ad_system, and null fields are left out.
     */
    private void trackEvent(String eventId) {
        Map<String, String> params = new LinkedHashMap<>();
        Ad currentAd = adsManager.getCurrentAd();

        if (currentAd.getAdId() != null) params.put("banner_id", currentAd.getAdId());
        if (currentAd.getTitle() != null) params.put("banner_title", currentAd.getTitle());
        if (currentAd.getAdSystem() != null) params.put("ad_system", currentAd.getAdSystem());

        TrackingApi.Helper.advEvent(context, eventId, placeId, adSystem, params);
    }

    @Override
    public void destroy() {
        // The null check makes repeat calls do nothing, so onAdEnded is sent at most once per
        // loaded manager. Listeners are removed first so the destroyed manager sends no more
        // events here.
        if (adsManager != null) {
            adsManager.removeAdErrorListener(this);
            adsManager.removeAdEventListener(this);
            adsManager.destroy();
            adsManager = null;

            RenderingSettings settings = getRenderingSettings();
            if (settings != null) {
                settings.container.removeView(adContainer);
                // IMAVideoPlayer.destroy unregisters from the SimplePlayer before stopping it, so
                // the stop does not come back through stateChanged into this method.
                adVideoPlayer.destroy();
            }

            if (listener != null) {
                listener.onAdEnded();
            }
        }
    }

    @Override
    public void load() {
        needHandleError = true;

        ImaSdkSettings sdkSettings = sdkFactory.createImaSdkSettings();
        // Ad breaks do not auto-play; in this class playback starts only when the LOADED event
        // calls adsManager.start().
        sdkSettings.setAutoPlayAdBreaks(false);
        AdsLoader loader = sdkFactory.createAdsLoader(context, sdkSettings);
        loader.addAdErrorListener(this);
        loader.addAdsLoadedListener(this);

        AdDisplayContainer displayContainer = sdkFactory.createAdDisplayContainer();
        // A fresh player and view for each load; the player has no SimplePlayer until show
        // attaches one.
        adVideoPlayer = new IMAVideoPlayer();
        displayContainer.setPlayer(adVideoPlayer);
        adContainer = new FrameLayout(context);
        // Initial fixed size only; show re-adds the view with MATCH_PARENT so it fills the host
        // container.
        adContainer.setLayoutParams(new FrameLayout.LayoutParams(1280, 720));
        displayContainer.setAdContainer(adContainer);

        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(vastTag);
        request.setAdDisplayContainer(displayContainer);

        // The result arrives later, in onAdsManagerLoaded or onAdError.
        loader.requestAds(request);
    }

    @Override
    public void onAdError(AdErrorEvent event) {
        handleError(event.getError().getErrorCode());
    }

    @Override
    public void onAdEvent(AdEvent event) {
        Log.i("IMAVideoAdapter", "on ad event " + event.getType());

        // Tracking ids: 1 started, 2 first quartile, 3 midpoint, 4 third quartile, 5 completed, 6
        // clicked, 7 skipped. Other event types are only logged.
        switch (event.getType()) {
            case ALL_ADS_COMPLETED:
                destroy();
                break;
            case LOADED:
                // Playback starts here, not in show.
                adsManager.start();
                break;
            case CLICKED:
                trackEvent("6");
                break;
            case STARTED:
                trackEvent("1");
                break;
            case FIRST_QUARTILE:
                trackEvent("2");
                break;
            case MIDPOINT:
                trackEvent("3");
                break;
            case THIRD_QUARTILE:
                trackEvent("4");
                break;
            case COMPLETED:
                trackEvent("5");
                break;
            case SKIPPED:
                trackEvent("7");
                break;
        }

    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        Log.i("IMAVideoAdapter", "ads Loaded");
        adsManager = event.getAdsManager();
        // Registering on the new manager routes its events and errors back through onAdEvent and
        // onAdError.
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        if (listener != null) listener.onAdLoaded();
    }

    @Override
    public void show() {
        // Does nothing until a manager has loaded.
        if (adsManager != null) {
            RenderingSettings settings = getRenderingSettings();
            // Removing the view first lets show run more than once, because Android refuses to add
            // a view that already has a parent.
            settings.container.removeView(adContainer);
            settings.container.addView(adContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            adVideoPlayer.attachPlayer(settings.player);

            AdsRenderingSettings adsRenderingSettings = new IMARenderingSettings();
            // Limits the ad to MP4 and HLS streams with a 2000 kbps bitrate before the manager is
            // initialised.
            adsRenderingSettings.setMimeTypes(Arrays.asList("video/mp4", "application/x-mpegURL"));
            adsRenderingSettings.setBitrateKbps(2000);
            adsManager.init(adsRenderingSettings);

            // Sent right after init, independent of the player's state callbacks.
            if (listener != null) listener.onAdStarted();
        }
    }

    /**
     * Implements IMA's VideoAdPlayer on top of a SimplePlayer. IMA drives it through loadAd,
     * playAd, pauseAd, resumeAd and stopAd, and the player's state changes are passed back to IMA
     * as callbacks.
     */
    private class IMAVideoPlayer implements VideoAdPlayer, SimplePlayer.SimplePlayerListener {

        /**
         * Every registered IMA callback receives each playback notification.
         */
        private final List<VideoAdPlayerCallback> callbacks = new ArrayList<>();
        private SimplePlayer player;
        private String source;
        /**
         * Pending YouTube stream lookup started by playAd, kept so stopAd can cancel it.
         */
        private AsyncTask<Void, Void, List<YoutubeVideo>> loader;

        IMAVideoPlayer() {
        }

        @Override
        public void addCallback(VideoAdPlayerCallback callback) {
            callbacks.add(callback);
        }

        public void attachPlayer(SimplePlayer player) {
            this.player = player;
            // Subscribes to state, completion and error notifications from the player; destroy
            // removes the subscription.
            this.player.addListener(this);
        }

        public void destroy() {
            if (player != null) {
                player.removeListener(this);
            }

            stopAd();
            player = null;
        }

        @Override
        public void endBuffering() {

        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            // Reports VIDEO_TIME_NOT_READY while no player is attached, the player is stopped, or
            // no positive duration is known. Otherwise it reports the player's current position
            // and duration.
            if (player == null || player.getState() == AbstractMediaPlayer.PlayerState.STOPPED || player.getDuration() <= 0) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }

            return new VideoProgressUpdate(player.getCurrentPosition(), player.getDuration());
        }

        @Override
        public void loadAd(String url) {
            // Only records the URL; playAd decides how to start it.
            this.source = url;
        }

        @Override
        public void onComplete() {
            for (VideoAdPlayerCallback callback : callbacks) {
                callback.onEnded();
            }
        }

        @Override
        public void onError(int code, int extra) {
            // Uses up the load's single error report, so an SDK error that follows through
            // handleError is not tracked again.
            trackError(AdError.AdErrorCode.VIDEO_PLAY_ERROR);

            for (VideoAdPlayerCallback callback : callbacks) {
                callback.onError();
            }
        }

        @Override
        public void pauseAd() {
            if (player != null) {
                player.pause();
            }
        }

        @Override
        public void playAd() {
            if (player != null) {
                // YouTube page URLs are resolved to direct stream URLs off the main thread before
                // playing; any other source is played as given.
                if (YoutubeParser.isYoutubeURL(source)) {
                    loader = new AsyncTask<Void, Void, List<YoutubeVideo>>() {
                        @Override
                        protected List<YoutubeVideo> doInBackground(Void... voids) {
                            return YoutubeParser.getVideoURL(source);
                        }

                        @Override
                        protected void onPostExecute(List<YoutubeVideo> videos) {
                            // Guards against starting a stream for an ad that stopAd has already
                            // stopped.
                            if (!isCancelled()) {
                                // Plays the first stream whose format is supported and stops
                                // there. If none is supported, the ad is tracked as an asset
                                // mismatch and every callback gets onError.
                                for (YoutubeVideo v : videos) {
                                    if (YoutubeParser.isFormatSupported(v.format.id)) {
                                        Logger.i("IMAVideoAdapter", "Play advertisement " + source + " youtubeUri " + v.videoURL);
                                        player.play(v.videoURL);
                                        return;
                                    }
                                }

                                trackError(AdError.AdErrorCode.VAST_LINEAR_ASSET_MISMATCH);

                                for (VideoAdPlayerCallback callback : callbacks) {
                                    callback.onError();
                                }
                            }
                        }
                    }.execute();
                } else {
                    Logger.i("IMAVideoAdapter", "Play advertisement " + source);
                    player.play(source);
                }
            }
        }

        @Override
        public void qualityChanged(int quality) {

        }

        @Override
        public void removeCallback(VideoAdPlayerCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void resumeAd() {
            if (player != null) {
                player.resume();
            }
        }

        @Override
        public void startBuffering() {

        }

        @Override
        public void stateChanged(AbstractMediaPlayer.PlayerState state) {
            // PLAYING maps to onResume, LOADED to onPlay and PAUSED to onPause. STOPPED ends the
            // whole ad through the adapter's destroy, and other states are ignored.
            switch (state) {
                case PLAYING:
                    for (VideoAdPlayerCallback callback : callbacks)
                        callback.onResume();
                    break;

                case PAUSED:
                    for (VideoAdPlayerCallback callback : callbacks)
                        callback.onPause();
                    break;

                case LOADED:
                    for (VideoAdPlayerCallback callback : callbacks)
                        callback.onPlay();
                    break;

                case STOPPED:
                    IMAVideoAdapter.this.destroy();
                    break;
            }
        }

        @Override
        public void stopAd() {
            if (player != null) {
                player.stop();
            }

            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no stream starts
            // after the stop.
            if (loader != null) {
                loader.cancel(true);
                loader = null;
            }
        }

        @Override
        public void videoSizeChanged(int width, int height) {

        }
    }
}
