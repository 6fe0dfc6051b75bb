// Plain stand-in for the Yandex mobile ads SDK (not served). It loads no ad.
package com.yandex.mobile.ads.video;

public interface RequestListener<T> {
    void onSuccess(T result);

    void onFailure(VideoAdError error);
}
