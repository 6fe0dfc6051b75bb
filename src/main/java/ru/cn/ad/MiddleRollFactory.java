/*
 * Chooses a native ad adapter for a placement from its AdSystem config, on phones only. The
 * constructor flag fixes the mode, and create returns null on TV and for any combination that is
 * not listed, so callers must handle null.
 */
package ru.cn.ad;

import android.content.Context;

import ru.cn.ad.natives.adapters.AdmobNativeAdapter;
import ru.cn.ad.natives.adapters.FacebookNativeAdapter;
import ru.cn.ad.natives.adapters.MyTargetNativeAdapter;
import ru.cn.ad.natives.adapters.NativeAdAdapter;
import ru.cn.api.money_miner.replies.AdSystem;

public class MiddleRollFactory implements AdAdapter.Factory {

    private final boolean isTV;

    public MiddleRollFactory(boolean isTV) {
        this.isTV = isTV;
    }

    @Override
    public AdAdapter create(Context context, String placeId, AdSystem configAdSystem) {
        return isTV ? null : createMobileAdapter(context, placeId, configAdSystem);
    }

    private AdAdapter createMobileAdapter(Context context, String placeId, AdSystem configAdSystem) {
        NativeAdAdapter adapter = null;
        // Only bannerType 4 is accepted; within it types 11, 8 and 2 map to the Facebook, MyTarget
        // and AdMob native adapters. For example type 8 gives MyTargetNativeAdapter and type 5
        // gives null.
        if (configAdSystem.bannerType == 4) {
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
        }
        return adapter;
    }
}
