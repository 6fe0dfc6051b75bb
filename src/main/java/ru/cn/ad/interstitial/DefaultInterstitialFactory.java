/*
 * Chooses an interstitial ad adapter for a placement from its AdSystem config, returning null when
 * no case applies.
 */
package ru.cn.ad.interstitial;

import android.content.Context;
import android.os.Build;

import ru.cn.ad.AdAdapter;
import ru.cn.ad.interstitial.adapters.AdMobInterstitial;
import ru.cn.ad.interstitial.adapters.MyTargetInterstitial;
import ru.cn.ad.interstitial.adapters.YandexInterstitial;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.utils.Utils;

public class DefaultInterstitialFactory implements AdAdapter.Factory {

    private final boolean excludeYandex;

    public DefaultInterstitialFactory() {
        // Evaluated once per factory; an exact, case-sensitive match on either of two device
        // brands turns off type 9 for the factory's lifetime.
        this.excludeYandex = Build.BRAND.equals("LEAGOO") || Build.BRAND.equals("NOMU");
    }

    @Override
    public AdAdapter create(Context context, String placeId, AdSystem configAdSystem) {
        AdAdapter adapter = null;

        // Nothing is built for a bannerType other than 1, or when Utils.shouldAvoidWebView() is
        // true, whatever the type.
        if (configAdSystem.bannerType == 1 && !Utils.shouldAvoidWebView()) {
            switch (configAdSystem.type) {
                case 8:
                    adapter = new MyTargetInterstitial(context, placeId, configAdSystem);
                    break;

                case 2:
                    adapter = new AdMobInterstitial(context, placeId, configAdSystem);
                    break;

                case 9:
                    // On the excluded brands type 9 ends with null instead of falling back to
                    // another adapter.
                    if (!excludeYandex) {
                        adapter = new YandexInterstitial(context, placeId, configAdSystem);
                    }
                    break;
            }
        }

        return adapter;
    }
}
