/*
 * Shows a preloaded interstitial ad for one placement and relays its start and end to a Listener.
 * The constructor takes the adapter from AdsManager.preloader() once. show() attaches callbacks,
 * displays the ad and passes the adapter to consume. The end callback destroys it, so each
 * instance only ever shows the adapter it got at construction.
 */
package ru.cn.ad.interstitial;

import android.content.Context;

import java.util.ArrayList;

import ru.cn.ad.AdAdapter;
import ru.cn.ad.AdLoader;
import ru.cn.ad.AdsManager;

public final class InterstitialBanner {

    private final Context context;
    private final String placeId;
    private final AdLoader loader;
    private Listener listener;
    private AdAdapter adapter;

    public InterstitialBanner(Context context, String placeId) {
        this.context = context;
        this.placeId = placeId;

        AdAdapter.Factory factory = new DefaultInterstitialFactory();

        loader = new AdLoader(context, placeId, factory);
        // May be null when nothing is preloaded for placeId, and then isReady stays false for the
        // whole life of this instance.
        adapter = AdsManager.preloader().getAdapter(placeId, new ArrayList<>());
    }

    public boolean isReady() {
        return adapter != null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        if (adapter != null) {
            adapter.setListener(new AdAdapter.Listener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdStarted() {
                    // The listener field is read when the event fires, so a listener set after
                    // show() is still notified.
                    if (listener != null) {
                        listener.onAdShown();
                    }
                }

                @Override
                public void onAdEnded() {
                    if (listener != null) {
                        listener.onAdDismissed();
                    }

                    // Destroying and clearing after notifying makes isReady false and turns later
                    // show() calls into no-ops.
                    adapter.destroy();
                    adapter = null;
                }

                @Override
                public void onError() {

                }
            });

            adapter.show();
            AdsManager.preloader().consume(adapter);
        }
    }

    public interface Listener {
        void onAdShown();

        void onAdDismissed();
    }
}
