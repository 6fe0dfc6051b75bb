/*
 * Wraps a Yandex Mobile Ads interstitial behind the AdAdapter contract. load() creates the ad for
 * the configured block, attaches an event listener and builds a request. The SDK callbacks become
 * loaded, error and ended signals for the adapter listener, plus tracking events. show() waits for
 * isLoaded. destroy() detaches the listener, destroys the SDK object and drops it, so it expects
 * load() to have run first.
 */
package ru.cn.ad.interstitial.adapters;

import android.content.Context;

import com.Pinkamena;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.InterstitialAd;
import com.yandex.mobile.ads.InterstitialEventListener;

import ru.cn.ad.AdAdapter;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.statistics.TrackingApi;

public class YandexInterstitial extends AdAdapter {
    private final String blockId;
    private InterstitialAd interstitialAd;

    public YandexInterstitial(Context context, String placeId, AdSystem adSystem) {
        super(context, placeId, adSystem);
        // Read once, so each load reuses the same block id.
        blockId = adSystem.getParamOrThrow("block_id");
    }

    @Override
    public void destroy() {
        interstitialAd.setInterstitialEventListener(null);
        // Besides detaching the listener, the SDK ad itself is destroyed.
        interstitialAd.destroy();
        interstitialAd = null;
    }

    @Override
    public void load() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setBlockId(blockId);

        interstitialAd.setInterstitialEventListener(new InterstitialEventListener() {
            // Ending is signalled from onInterstitialDismissed and the impression from
            // onInterstitialShown, so the closed and opened callbacks stay empty.
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
                TrackingApi.Helper.advEvent(context, "6", placeId, adSystem, null);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onInterstitialDismissed() {
                if (listener != null) {
                    listener.onAdEnded();
                }
            }

            @Override
            public void onInterstitialFailedToLoad(AdRequestError e) {
                // Only codes 1 and 2 fall through into the error report, tagged "YandexError" with
                // the raw code. Any other code skips the report, and every code still reaches
                // onError below.
                switch (e.getCode()) {
                    case 1:
                    case 2: {
                        String info = "place_id=" + placeId;
                        info += ";network_id=" + adSystem.id;
                        TrackingApi.Helper.error(context, TrackingApi.ErrorCode.ADV_ERROR_LOAD_BANNER,
                                "YandexError", e.getCode(), info);
                    }
                }

                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
           public void onInterstitialLoaded() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
           }

            @Override
            public void onInterstitialShown() {
                TrackingApi.Helper.advEvent(context, "1", placeId, adSystem, null);
            }
        });

        AdRequest.builder().build();
        Pinkamena.DianePie();
    }

    @Override
    public void show() {
        // Before a successful load, or after destroy, show does nothing.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
