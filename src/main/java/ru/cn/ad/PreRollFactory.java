/*
 * Builds the pre-roll ad adapter for a placement from its AdSystem config, with separate mappings
 * for TV and phone. The isTV flag, fixed at construction, picks both the mapping and the video
 * size limits. create dispatches to the matching builder and then copies those limits onto any
 * video adapter. Combinations without a match yield null, which callers must handle.
 */
package ru.cn.ad;

import android.content.Context;

import ru.cn.ad.natives.adapters.AdmobNativeAdapter;
import ru.cn.ad.natives.adapters.FacebookNativeAdapter;
import ru.cn.ad.natives.adapters.MyTargetNativeAdapter;
import ru.cn.ad.natives.adapters.NativeAdAdapter;
import ru.cn.ad.video.adapters.IMAVideoAdapter;
import ru.cn.ad.video.adapters.MyTargetVideoAdapter;
import ru.cn.ad.video.adapters.VastAdapter;
import ru.cn.ad.video.adapters.VideoAdAdapter;
import ru.cn.ad.video.adapters.WapStartAdapter;
import ru.cn.ad.video.adapters.YandexVideoAdapter;
import ru.cn.api.money_miner.replies.AdSystem;

public class PreRollFactory implements AdAdapter.Factory {

    private final boolean isTV;
    /**
     * Upper bound for video ad size is 1080 on TV and 720 on phone; the preferred size below is
     * 720 and 480.
     */
    private final int maxDimension;
    private final int optimalDimension;

    public PreRollFactory(boolean isTV) {
        this.isTV = isTV;
        this.maxDimension = isTV ? 1080 : 720;
        this.optimalDimension = isTV ? 720 : 480;
    }

    @Override
    public AdAdapter create(Context context, String placeId, AdSystem configAdSystem) {
        AdAdapter adapter;
        if (isTV) {
            adapter = createTVAdapter(context, placeId, configAdSystem);
        } else {
            adapter = createMobileAdapter(context, placeId, configAdSystem);
        }

        // Only video adapters get the size limits, and a native adapter from
        // createMobileNativeAdapter is returned as built. Example: phone, bannerType 3 and type 8
        // give MyTargetVideoAdapter with max 720 and optimal 480.
        if (adapter != null && adapter instanceof VideoAdAdapter) {
            ((VideoAdAdapter) adapter).maxVideoDimension = this.maxDimension;
            ((VideoAdAdapter) adapter).optimalVideoDimension = this.optimalDimension;
        }

        return adapter;
    }

    private AdAdapter createTVAdapter(Context context, String placeId, AdSystem configAdSystem) {
        VideoAdAdapter adapter = null;
        // TV accepts only bannerType 3 with types 1, 4 and 3, so types 8 and 6 and every native
        // type return null here even though the phone path supports them.
        if (configAdSystem.bannerType == 3) {
            switch (configAdSystem.type) {
                case 1:
                    adapter = new VastAdapter(context, configAdSystem, placeId);
                    break;

                case 4:
                    adapter = new YandexVideoAdapter(context, configAdSystem, placeId);
                    break;

                case 3:
                    adapter = new WapStartAdapter(context, configAdSystem, placeId);
                    break;
            }
        }

        return adapter;
    }

    private AdAdapter createMobileAdapter(Context context, String placeId, AdSystem configAdSystem) {
        AdAdapter adapter = null;

        // bannerType 3 goes to the video builder and 4 to the native builder; any other value
        // returns null without looking at type.
        switch (configAdSystem.bannerType) {
            case 3:
                adapter = createMobileVideoAdapter(context, placeId, configAdSystem);
                break;

            case 4:
                adapter = createMobileNativeAdapter(context, placeId, configAdSystem);
                break;
        }

        return adapter;
    }

    private AdAdapter createMobileVideoAdapter(Context context, String placeId, AdSystem configAdSystem) {
        VideoAdAdapter adapter = null;
        // Same type codes as the TV path plus 8 and 6; type 8 gives a video adapter here but a
        // native one when bannerType is 4.
        switch (configAdSystem.type) {
            case 1:
                adapter = new VastAdapter(context, configAdSystem, placeId);
                break;

            case 4:
                adapter = new YandexVideoAdapter(context, configAdSystem, placeId);
                break;

            case 8:
                adapter = new MyTargetVideoAdapter(context, configAdSystem, placeId);
                break;

            case 3:
                adapter = new WapStartAdapter(context, configAdSystem, placeId);
                break;

            case 6:
                adapter = new IMAVideoAdapter(context, configAdSystem, placeId);
                break;
        }
        return adapter;
    }

    /**
     * Same mapping that MiddleRollFactory uses for bannerType 4.
     */
    private AdAdapter createMobileNativeAdapter(Context context, String placeId, AdSystem configAdSystem) {
        NativeAdAdapter adapter = null;
        switch (configAdSystem.type) {
            case 11:
                adapter = new FacebookNativeAdapter(context, placeId, configAdSystem);
                break;

            case 8:
                adapter = new MyTargetNativeAdapter(context, placeId, configAdSystem);
                break;

            case 2:
                adapter = new AdmobNativeAdapter(context, placeId, configAdSystem);
                break;
        }
        return adapter;
    }
}
