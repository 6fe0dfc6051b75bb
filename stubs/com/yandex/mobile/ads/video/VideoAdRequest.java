// Plain stand-in for the Yandex mobile ads SDK (not served). It loads no ad.
package com.yandex.mobile.ads.video;

import android.content.Context;

import com.yandex.mobile.ads.video.models.ad.VideoAd;
import com.yandex.mobile.ads.video.models.blocksinfo.BlocksInfo;

import java.util.List;

public final class VideoAdRequest {
    private VideoAdRequest() {
    }

    public static final class Builder {
        /**
         * All arguments are dropped; the Yandex builder keeps them for the request.
         */
        public Builder(Context context, BlocksInfo blocksInfo, RequestListener<List<VideoAd>> listener,
                       String targetRef, String pageRef, String blockId) {
        }

        public Builder setPlayerSize(int width, int height) {
            return this;
        }

        public VideoAdRequest build() {
            return new VideoAdRequest();
        }
    }
}
