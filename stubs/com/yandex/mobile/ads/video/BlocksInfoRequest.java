// Plain stand-in for the Yandex mobile ads SDK (not served). It loads no ad.
package com.yandex.mobile.ads.video;

import android.content.Context;

import com.yandex.mobile.ads.video.models.blocksinfo.BlocksInfo;

public final class BlocksInfoRequest {
    final RequestListener<BlocksInfo> listener;

    private BlocksInfoRequest(RequestListener<BlocksInfo> listener) {
        this.listener = listener;
    }

    public static final class Builder {
        private final RequestListener<BlocksInfo> listener;

        public Builder(Context context, String partnerId, RequestListener<BlocksInfo> listener) {
            this.listener = listener;
        }

        public BlocksInfoRequest build() {
            return new BlocksInfoRequest(listener);
        }
    }
}
