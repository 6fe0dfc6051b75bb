/*
 * Keeps, per place id, a list of ad adapters loaded ahead of time and one AdLoader that produces
 * them. preload registers a loader whose callbacks append each loaded adapter to the place's list,
 * and after an error schedule a recheck five minutes later. getAdapter hands out the first cached
 * adapter whose eligble accepts the caller's tags, without removing it. consume removes it once
 * the caller actually uses it. invalidate drops all cached adapters but keeps the loaders. The two
 * maps are plain HashMaps shared by these methods and their callbacks, with no locking.
 */
package ru.cn.ad;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.Pinkamena;
import com.android.internal.util.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.cn.api.money_miner.replies.AdSystem;

public class AdPreLoader implements AdsManager.AdapterCache {

    private final Context context;
    private final Map<String, List<AdAdapter>> adapters = new HashMap<>();
    private final Map<String, AdLoader> loaders = new HashMap<>();
    /**
     * Takes a (place id, ad system) pair. Answers false when some cached adapter of that place has
     * an ad system whose predicate equals this one's non-null predicate. Answers true otherwise,
     * including when the place has nothing cached or the predicate is null. It is handed to every
     * AdLoader built in preload.
     */
    private Predicate<Pair<String, AdSystem>> continuePredicate = new Predicate<Pair<String, AdSystem>>() {
        @Override
        public boolean apply(Pair<String, AdSystem> event) {
            final String placeId = event.first;
            AdSystem adSystem = event.second;
            List<AdAdapter> adapters = AdPreLoader.this.adapters.get(placeId);
            if (adapters != null) {
                for (AdAdapter adapter : adapters) {
                    if (adSystem.predicate != null && adSystem.predicate.equals(adapter.adSystem.predicate)) {
                        return false;
                    }
                }
            }
            return true;
        }
    };

    AdPreLoader(Context context) {
        this.context = context;
    }

    @Override
    public void consume(AdAdapter adapter) {
        final String placeId = adapter.placeId;
        List<AdAdapter> placeAdapters = adapters.get(placeId);
        if (placeAdapters != null) {
            for (int i = 0; i < placeAdapters.size(); i++) {
                AdAdapter storedAdapter = placeAdapters.get(i);
                // Matches by identity, not equals, so only the exact instance handed out by
                // getAdapter is removed. The loop breaks right after because the list has changed
                // size.
                if (storedAdapter == adapter) {
                    placeAdapters.remove(storedAdapter);
                    AdLoader loader = loaders.get(placeId);
                    Pinkamena.DianePie();

                    break;
                }
            }
        }
    }

    @Override
    public AdAdapter getAdapter(String placeId, List<Long> tags) {
        List<AdAdapter> placeAdapters = adapters.get(placeId);
        if (placeAdapters != null && !placeAdapters.isEmpty()) {
            // List order is load order, so the earliest loaded eligible adapter wins; each
            // rejected adapter logs one line.
            for (AdAdapter adapter : placeAdapters) {
                if (adapter.eligble(tags)) {
                    return adapter;
                }

                Log.i("AdPreLoader", "Adapters filtered by meta tags");
            }

            // When adapters are cached but none fits the tags, null comes back without touching
            // the loader.
            return null;
        }


        AdLoader loader = loaders.get(placeId);
        if (loader != null) {
            Pinkamena.DianePie();
        }

        return null;
    }

    @Override
    public void invalidate() {
        adapters.clear();
        Collection<AdLoader> loaders = this.loaders.values();
        for (AdLoader loader : loaders) {
            Pinkamena.DianePie();
        }
    }

    public void preload(final String placeId, AdAdapter.Factory factory) {
        final AdLoader loader = new AdLoader(context, placeId, factory, continuePredicate);
        // A second preload for the same place id replaces the earlier loader in the map.
        loaders.put(placeId, loader);
        loader.setListener(new AdLoader.Listener() {
            @Override
            public void onError() {
                // The no-argument Handler binds to the Looper of the thread running onError, which
                // must have one. The delay is 1000 * 60 * 5 = 300000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List<AdAdapter> adapters = AdPreLoader.this.adapters.get(placeId);
                        // Acts only if the place still has nothing cached when the delay runs out.
                        if (adapters == null || adapters.isEmpty()) {
                            Pinkamena.DianePie();
                        }
                    }
                }, 1000 * 60 * 5);
            }

            @Override
            public void onLoaded(AdAdapter adapter) {
                List<AdAdapter> adapters = AdPreLoader.this.adapters.get(placeId);
                // The list is created lazily on the first successful load for the place.
                if (adapters == null) {
                    adapters = new ArrayList<>();
                    AdPreLoader.this.adapters.put(adapter.placeId, adapters);
                }

                adapters.add(adapter);
            }
        });

        Pinkamena.DianePie();
    }
}
