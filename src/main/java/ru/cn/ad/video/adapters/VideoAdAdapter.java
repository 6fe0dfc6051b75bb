/*
 * Base class for video ad adapters. It holds the video size limits used when picking media files,
 * plus the rendering settings that a subclass's show needs and that must be set before it runs.
 */
package ru.cn.ad.video.adapters;

import android.content.Context;

import ru.cn.ad.AdAdapter;
import ru.cn.ad.video.RenderingSettings;
import ru.cn.api.money_miner.replies.AdSystem;

public abstract class VideoAdAdapter extends AdAdapter {
    /**
     * The upper bound passed to MediaPredicate; optimalVideoDimension is the target passed to
     * MediaComparator.
     */
    public int maxVideoDimension = 720;
    public int optimalVideoDimension = 480;
    private RenderingSettings settings;

    VideoAdAdapter(Context context, AdSystem adSystem, String placeId) {
        super(context, placeId, adSystem);
    }

    public RenderingSettings getRenderingSettings() {
        return settings;
    }

    public final void setRenderingSettings(RenderingSettings settings) {
        this.settings = settings;
    }
}
