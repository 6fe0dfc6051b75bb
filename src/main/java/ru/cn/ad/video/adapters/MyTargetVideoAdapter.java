/*
 * Shows in-stream video ads from the myTarget SDK for one numeric slot. load creates the
 * InstreamAd and registers this adapter as its listener. onLoad and onNoAd report the outcome, and
 * show builds a MyTargetVideoPresenter that plays the ad and reports back through the presenter
 * and tracker interfaces. Banner completion, overall completion and errors release the ad and
 * presenter through destroy, then report onAdEnded.
 */
package ru.cn.ad.video.adapters;

import android.content.Context;
import android.util.Log;

import com.Pinkamena;
import com.my.target.ads.instream.InstreamAd;

import ru.cn.ad.video.RenderingSettings;
import ru.cn.ad.video.ui.VastPresenter;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.statistics.TrackingApi;

public class MyTargetVideoAdapter extends VideoAdAdapter
        implements InstreamAd.InstreamAdListener, MyTargetVideoPresenter.PresenterListener, VastPresenter.Tracker {

    private final int slotId;
    private MyTargetVideoPresenter presenter;
    private InstreamAd instreamAd;

    public MyTargetVideoAdapter(Context context, AdSystem adSystem, String placeId) {
        super(context, adSystem, placeId);

        // Integer.parseInt throws NumberFormatException when slot_id is not a decimal integer, so
        // construction fails.
        slotId = Integer.parseInt(adSystem.getParamOrThrow("slot_id"));
    }

    @Override
    public void destroy() {
        // Each part is released and nulled separately, so repeated calls do nothing further.
        if (instreamAd != null) {
            instreamAd.destroy();
            instreamAd = null;
        }

        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    @Override
    public void load() {
        instreamAd = new InstreamAd(slotId, context);
        instreamAd.setListener(this);
        Pinkamena.DianePie();
    }

    @Override
    public void onBannerComplete(InstreamAd instreamAd, InstreamAd.InstreamAdBanner adBanner) {
        // Event id 5 marks a completed banner, the same id the IMA adapter uses.
        trackEvent(context, "5");
        destroy();
        if (listener != null) {
            listener.onAdEnded();
        }
    }

    @Override
    public void onBannerStart(InstreamAd instreamAd, InstreamAd.InstreamAdBanner adBanner) {
        presenter.setBanner(adBanner);
        if (listener != null) {
            listener.onAdStarted();
        }
    }

    @Override
    public void onBannerTimeLeftChange(float v, float v1, InstreamAd instreamAd) {

    }

    @Override
    public void onComplete() {
        destroy();
        if (listener != null) {
            listener.onAdEnded();
        }
    }

    @Override
    public void onComplete(String s, InstreamAd instreamAd) {

    }

    @Override
    public void onError(String error, InstreamAd instreamAd) {
        // A non-numeric message leaves the code at 0, so "12" is tracked as 12 and "timeout" as 0.
        int errorCode = 0;
        try {
            errorCode = Integer.parseInt(error);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        trackError(context, errorCode);
        destroy();
        if (listener != null) {
            listener.onAdEnded();
        }
    }

    @Override
    public void trackImpression(Context context) {
    }

    @Override
    public void trackEvent(Context context, String eventId) {
        Log.i("MyTargetVideo", "Track event " + eventId);
        // No extra parameters are sent for this ad system.
        TrackingApi.Helper.advEvent(context, eventId, placeId, adSystem, null);
    }

    @Override
    public void trackError(Context context, int errorCode) {
        Log.i("MyTargetVideo", "Track error " + errorCode);
        TrackingApi.Helper.error(context, TrackingApi.ErrorCode.ADV_ERROR_PLAY, "MyTargetError", errorCode, null);
    }

    @Override
    public void trackClick(Context context) {
        Log.i("MyTargetVideo", "Track click ");
        // Clicks are tracked as event id 6.
        TrackingApi.Helper.advEvent(context, "6", placeId, adSystem, null);
    }

    @Override
    public void onLoad(InstreamAd instreamAd) {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    public void onNoAd(String s, InstreamAd instreamAd) {
        // Reported as an error without calling destroy, so the InstreamAd is kept until destroy
        // runs.
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void show() {
        // Built once and reused by later show calls; destroy clears it, so the next show after
        // destroy builds a new one.
        if (presenter == null) {
            RenderingSettings settings = getRenderingSettings();
            presenter = new MyTargetVideoPresenter(settings, instreamAd, this);
            presenter.setListener(this);
        }
        presenter.play();
    }
}
