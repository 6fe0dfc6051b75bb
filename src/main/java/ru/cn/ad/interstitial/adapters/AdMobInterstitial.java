/*
 * Wraps a Google Mobile Ads interstitial behind the AdAdapter contract. load() creates the ad
 * object, attaches a listener and builds a request, and the SDK callbacks become the adapter
 * listener's loaded, error and ended signals plus tracking events. show() only displays once the
 * SDK reports the ad loaded. destroy() detaches the listener and drops the ad, so it expects
 * load() to have run first.
 */
package ru.cn.ad.interstitial.adapters;

import android.content.Context;

import com.Pinkamena;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import ru.cn.ad.AdAdapter;
import ru.cn.ad.AdsManager;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.statistics.TrackingApi;

public class AdMobInterstitial extends AdAdapter {
    private InterstitialAd interstitial;
    private final String bannerId;

    public AdMobInterstitial(Context context, String placeId, AdSystem adSystem) {
        super(context, placeId, adSystem);
        // Read once here, so every load() reuses the same ad unit id.
        bannerId = adSystem.getParamOrThrow("banner_id");
    }

    @Override
    public void destroy() {
        // Detaching the listener before dropping the reference keeps late SDK callbacks from
        // reaching the adapter listener.
        interstitial.setAdListener(null);
        interstitial = null;
    }

    @Override
    public void load() {
        // Each load builds a fresh ad object, replacing any earlier one.
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(bannerId);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onAdEnded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only the internal-error and invalid-request codes fall through into the error
                // report. Other codes, such as no fill, skip the report but still reach onError
                // below.
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    case AdRequest.ERROR_CODE_INVALID_REQUEST: {
                        String info = "place_id=" + placeId;
                        info += ";network_id=" + adSystem.id;
                        TrackingApi.Helper.error(context, TrackingApi.ErrorCode.ADV_ERROR_LOAD_BANNER,
                                "AdmobError", errorCode, info);
                    }
                }
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onAdLeftApplication() {
                // Leaving the app reports event "6", the same code the other adapters send on a
                // click-away.
                TrackingApi.Helper.advEvent(context, "6", placeId, adSystem, null);
            }

            @Override
            public void onAdLoaded() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdOpened() {
                TrackingApi.Helper.advEvent(context, "1", placeId, adSystem, null);
            }
        });

       AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // When a device id is known, it is registered on the request as a test device.
        if (AdsManager.getDeviceId(context) != null) {
            adRequestBuilder.addTestDevice(AdsManager.getDeviceId(context));
        }
        AdRequest request = adRequestBuilder.build();
        Pinkamena.DianePie();
    }

    @Override
    public void show() {
        // Calling show before the ad has loaded, or after destroy, does nothing.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }
}
