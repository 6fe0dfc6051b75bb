// Plain stand-in for the Yandex mobile ads SDK (not served). It loads no ad.
package com.yandex.mobile.ads;

public interface InterstitialEventListener {
    void onAdClosed();

    void onAdLeftApplication();

    void onAdOpened();

    void onInterstitialDismissed();

    void onInterstitialFailedToLoad(AdRequestError error);

    void onInterstitialLoaded();

    void onInterstitialShown();
}
