// Plain stand-in for the Yandex mobile ads SDK (not served). It loads no ad. The stand-in never creates one.
package com.yandex.mobile.ads.video.models.blocksinfo;

import java.util.List;

public abstract class BlocksInfo {
    public abstract List<Block> getBlocks();
}
