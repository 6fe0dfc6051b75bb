// Plain stand-in for the myTarget SDK (not served): an instream ad that holds no ad, so starting
// it plays nothing.
package com.my.target.ads.instream;

import android.content.Context;

public final class InstreamAd {
    public interface InstreamAdListener {
        void onLoad(InstreamAd ad);

        void onNoAd(String reason, InstreamAd ad);

        void onError(String error, InstreamAd ad);

        void onBannerStart(InstreamAd ad, InstreamAdBanner banner);

        void onBannerComplete(InstreamAd ad, InstreamAdBanner banner);

        void onBannerTimeLeftChange(float timeLeft, float duration, InstreamAd ad);

        void onComplete(String section, InstreamAd ad);
    }

    public static final class InstreamAdBanner {
        public boolean allowClose;
        public float allowCloseDelay;

        private InstreamAdBanner() {
        }
    }

    public InstreamAd(int slotId, Context context) {
    }

    /**
     * The listener is dropped and never called, unlike myTarget's InstreamAd, which reports
     * loading, banners and completion to it.
     */
    public void setListener(InstreamAdListener listener) {
    }

    public void setPlayer(InstreamAdPlayer player) {
    }

    public void startPreroll() {
    }

    public void handleClick() {
    }

    public void skip() {
    }

    public void destroy() {
    }
}
