/*
 * Wraps a myTarget interstitial behind the AdAdapter contract. load() creates the ad for the
 * configured slot, maps its load, no-ad, display, click and dismiss callbacks onto the adapter
 * listener and tracking events, then starts loading. destroy() detaches the listener and drops the
 * ad, so it expects load() to have run first.
 */
package ru.cn.ad.interstitial.adapters;

import android.content.Context;

import com.my.target.ads.InterstitialAd;

import ru.cn.ad.AdAdapter;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.statistics.TrackingApi;

public class MyTargetInterstitial extends AdAdapter {
    private int slotId;
    private InterstitialAd interstitial;

    public MyTargetInterstitial(Context context, String placeId, AdSystem adSystem) {
        super(context, placeId, adSystem);
        // The slot parameter arrives as text. A non-numeric value makes parseInt throw
        // NumberFormatException, which fails construction.
        slotId = Integer.parseInt(adSystem.getParamOrThrow("slot_id"));
    }

    @Override
    public void destroy() {
        interstitial.setListener(null);
        interstitial = null;
    }

    @Override
    public void load() {
        interstitial = new InterstitialAd(slotId, context);
        interstitial.setListener(new InterstitialAd.InterstitialAdListener() {
            @Override
            public void onClick(InterstitialAd interstitialAd) {
                TrackingApi.Helper.advEvent(context, "6", placeId, adSystem, null);
            }

            @Override
            public void onDismiss(InterstitialAd interstitialAd) {
                if (listener != null) {
                    listener.onAdEnded();
                }
            }

            @Override
            public void onDisplay(InterstitialAd interstitialAd) {
                TrackingApi.Helper.advEvent(context, "1", placeId, adSystem, null);
            }

            @Override
            public void onLoad(InterstitialAd interstitialAd) {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            // The reason text is not passed on, so every no-ad outcome becomes a plain onError.
            @Override
            public void onNoAd(String reason, InterstitialAd interstitialAd) {
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onVideoCompleted(InterstitialAd interstitialAd) {

            }
        });
        // The listener is attached before loading starts, so the load result is delivered to it.
        interstitial.load();
    }

    @Override
    public void show() {
        // This only checks that load() has run, not that an ad actually loaded.
        if (interstitial != null) {
            interstitial.show();
        }
    }

}
