// Plain stand-in for the Yandex mobile ads SDK (not served). It loads no ad. Its tracker sends nothing, as there is no ad to report on.
package com.yandex.mobile.ads.video.tracking;

import android.content.Context;

import com.yandex.mobile.ads.video.models.ad.Creative;
import com.yandex.mobile.ads.video.models.ad.VideoAd;

public class Tracker {
    public Tracker(Context context) {
    }

    public void trackCreativeEvent(Creative creative, String event) {
    }

    public void trackAdEvent(VideoAd ad, String event) {
    }
}
