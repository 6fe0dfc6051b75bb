// Plain stand-in for the myTarget SDK (not served): an interstitial that loads no ad. load() tells
// the listener so with onNoAd.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    public interface InterstitialAdListener {
        void onClick(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);
    }

    private InterstitialAdListener listener;

    public InterstitialAd(int slotId, Context context) {
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Answers later on the main thread, as a real request would. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAd("no ad", InterstitialAd.this);
                }
            }
        });
    }

    public void show() {
    }
}
