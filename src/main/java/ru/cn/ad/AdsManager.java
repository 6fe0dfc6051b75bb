/*
 * Holds process-wide static advertising state: the ad places fetched from the MoneyMiner API, a
 * last-shown time per place id, and the single AdapterCache used for preloading. getPlace
 * refreshes the place list at most once an hour before searching it, while getStoredPlace only
 * searches what is already held. hasOpportunity and consumeOpportunity together pace repeat shows
 * of a place by its requestDelay. Until preload has run, preloader returns the no-op NONE cache. A
 * successful place refresh or setNeedsUpdate empties that cache.
 */
package ru.cn.ad;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.cn.ad.interstitial.DefaultInterstitialFactory;
import ru.cn.api.ServiceLocator;
import ru.cn.api.money_miner.replies.AdPlace;
import ru.cn.api.money_miner.retrofit.MoneyMinerAPI;
import ru.cn.utils.KidsObject;
import ru.cn.utils.Utils;

public class AdsManager {
    private static List<AdPlace> adPlaces = null;
    private static long updateTime = 0;
    /**
     * Maps a place id to the System.currentTimeMillis() of the last consumeOpportunity call for
     * it.
     */
    private static Map<String, Long> opportunityMap = new HashMap<>();
    /**
     * Starts as the no-op NONE cache; preload swaps in an AdPreLoader once.
     */
    private static AdapterCache preloader = AdapterCache.NONE;

    public static void consumeOpportunity(String placeId) {
        opportunityMap.put(placeId, System.currentTimeMillis());
    }

    public static String getDeviceId(Context context) {
        return null;
    }

    public static AdPlace getPlace(Context context, String placeId) {
        updatePlaceList(context);

        if (adPlaces != null) {
            for (AdPlace place : adPlaces) {
                if (place.placeId.equals(placeId)) {
                    return place;
                }
            }
        }

        return null;
    }

    public static String getPreRollPlaceId(Context context, boolean silent) {
        if (context == null) {
            return null;
        }

        if (Utils.isTV()) {
            // Picks among four pre-roll place ids on TV, by kids mode and silent, and between two
            // elsewhere. The ids are opaque keys matched against AdPlace.placeId.
            return KidsObject.isKidsMode(context) ? (silent ? "d63KNJ6f" : "KcHsHKJ") : (silent ? "qpXuIJ8e" : "GZBCy4hS");
        } else {
            return silent ? "FfNFWuZu" : "0hejLO2s";
        }
    }

    /**
     * Unlike getPlace, this never triggers a network refresh, so it returns null until the place
     * list has been fetched once.
     */
    public static AdPlace getStoredPlace(String placeId) {
        if (adPlaces != null) {
            for (AdPlace place : adPlaces) {
                if (place.placeId.equals(placeId)) {
                    return place;
                }
            }
        }

        return null;
    }

    public static boolean hasOpportunity(String placeId) {
        Long lastShow = opportunityMap.get(placeId);
        if (lastShow != null) {
            AdPlace place = getStoredPlace(placeId);
            // A place missing from the stored list imposes no wait. Example: shown at t =
            // 1,000,000 ms with requestDelay 30, the next opportunity opens once now exceeds
            // 1,030,000 ms.
            return place == null || lastShow + place.requestDelay * 1000 < System.currentTimeMillis();
        }

        // A place never consumed is always available.
        return true;
    }

    public static void preload(Context context) {
        // The identity check against NONE makes preload run once per process; later calls, even
        // with another context, do nothing.
        if (preloader == AdapterCache.NONE) {
            // The application context is kept, so the static cache does not hold on to the
            // caller's own context.
            AdPreLoader loader = new AdPreLoader(context.getApplicationContext());
            preloader = loader;

            if (Utils.isTV()) {
                loader.preload("GZBCy4hS", new PreRollFactory(true));
                loader.preload("qpXuIJ8e", new PreRollFactory(true));
            } else {
                // Interstitials are preloaded only on non-tablets. The kids-mode TV pre-roll ids
                // are not preloaded, so the cache returns null for them.
                if (!Utils.isTablet(context)) {
                    loader.preload("QDhB8u", new DefaultInterstitialFactory());
                }

                loader.preload("0hejLO2s", new PreRollFactory(false));
                loader.preload("FfNFWuZu", new PreRollFactory(false));
            }
        }
    }

    public static AdapterCache preloader() {
        return preloader;
    }

    public static void setNeedsUpdate() {
        // Zeroing the time makes the next getPlace refetch, while the cache is emptied right away.
        updateTime = 0;
        preloader.invalidate();
    }

    private synchronized static void updatePlaceList(Context context) {
        long milliseconds = System.currentTimeMillis();
        // Refetches once more than 60 * 60 * 1000 = 3,600,000 ms have passed since the last
        // success; with updateTime 0 this always holds.
        if (updateTime + 60 * 60 * 1000 < milliseconds) {
            String[] placeIds;
            if (Utils.isTV()) {
                placeIds = new String[] {"GZBCy4hS", "qpXuIJ8e", "KcHsHKJ", "d63KNJ6f", "0sCyVJeb"};
            } else {
                placeIds = new String[] {"0hejLO2s", "FfNFWuZu", "Vq0Ps6K9", "QDhB8u", "PIbEnlAp"};
            }

            try {
                MoneyMinerAPI moneyMiner = ServiceLocator.moneyMiner(context);
                // A missing API client, or any thrown error including a null response body, leaves
                // updateTime unchanged, so the next getPlace tries again.
                if (moneyMiner != null) {
                    adPlaces = moneyMiner.places(TextUtils.join(",", placeIds)).execute().body().places;
                    updateTime = milliseconds;
                    // Emptying the cache here means adapters cached before the refresh are not
                    // handed out afterwards.
                    preloader.invalidate();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public interface AdapterCache {
        /**
         * No-op cache: it caches nothing, returns null for every request and ignores consume and
         * invalidate.
         */
        AdapterCache NONE = new AdapterCache() {
            @Override
            public void consume(AdAdapter adapter) {
            }

            @Override
            public AdAdapter getAdapter(String placeId, List<Long> tags) {
                return null;
            }

            @Override
            public void invalidate() {
            }
        };

        void consume(AdAdapter adapter);

        AdAdapter getAdapter(String placeId, List<Long> tags);

        void invalidate();
    }
}
