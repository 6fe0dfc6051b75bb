// Plain stand-in for the Yandex mobile ads SDK (not served). It loads no ad. The stand-in never creates one.
package com.yandex.mobile.ads.video.models.ad;

import java.util.List;

public abstract class VideoAd {
    public abstract String getAdSystem();

    public abstract String getAdTitle();

    public abstract List<Creative> getCreatives();
}
