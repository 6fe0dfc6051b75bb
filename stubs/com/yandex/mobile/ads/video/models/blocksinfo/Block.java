// Plain stand-in for the Yandex mobile ads SDK (not served). It loads no ad. The stand-in never creates one.
package com.yandex.mobile.ads.video.models.blocksinfo;

public abstract class Block {
    public abstract String getId();
}
