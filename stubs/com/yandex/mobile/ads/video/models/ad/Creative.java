// Plain stand-in for the Yandex mobile ads SDK (not served). It loads no ad. The stand-in never creates one.
package com.yandex.mobile.ads.video.models.ad;

import java.util.List;

public abstract class Creative {
    public abstract String getId();

    public abstract List<MediaFile> getMediaFiles();

    public abstract String getClickThroughUrl();
}
