// Plain stand-in for the Yandex mobile ads SDK (not served). It loads no ad: a blocks request
// fails with "no ads" through the listener the code gave it.
package com.yandex.mobile.ads.video;

import android.os.Handler;
import android.os.Looper;

public final class YandexVideoAds {
    /** Code of the "no ads" failure this stand-in gives. */
    private static final int NO_ADS = 2;

    private YandexVideoAds() {
    }

    /** Answers later on the main thread, as a real request would. */
    public static void loadBlocksInfo(final BlocksInfoRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                request.listener.onFailure(new VideoAdError(NO_ADS, "no ads"));
            }
        });
    }
}
