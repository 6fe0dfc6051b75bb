// Plain stand-in for the Yandex mobile ads SDK (not served). It loads no ad. The stand-in never creates one.
package com.yandex.mobile.ads.video.models.ad;

public abstract class MediaFile {
    public abstract String getMimeType();

    public abstract int getHeight();

    public abstract String getUri();
}
