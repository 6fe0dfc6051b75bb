/*
 * Loads an ad for one place by trying the place's networks in order until an adapter reports
 * success. traverseAdapters builds an adapter for the current networkIndex through the factory,
 * skipping networks whose creation fails, starts its load and arms a 15-second timeout. An error
 * or timeout advances networkIndex and tries the next network. On success the adapter goes to the
 * Listener, and with a continue predicate loading goes on at the next network it accepts.
 * currentAdapter marks the single adapter whose load is in flight.
 */
package ru.cn.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.android.internal.util.Predicate;

import ru.cn.api.money_miner.replies.AdPlace;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.statistics.TrackingApi;

public final class AdLoader {
    public interface Listener {
        void onLoaded(AdAdapter adAdapter);
        void onError();
    }

    public interface LoadStepListener {
        void onLoadStarted(AdSystem adSystem);
        void onLoadEnded();
    }

    private final class LoadObserver implements AdAdapter.Listener {
        @Override
        public void onAdLoaded() {
            // Cancels the pending timeout so it cannot fire for an adapter that already succeeded.
            timeoutHandler.removeCallbacksAndMessages(null);

            isLoading = false;
            AdAdapter adAdapter = currentAdapter;
            // The observer is detached before the adapter is handed out, so its later callbacks
            // reach only the listener the receiver sets.
            currentAdapter.setListener(null);
            currentAdapter = null;

            if(listener != null) {
                listener.onLoaded(adAdapter);
            }

            // With a predicate, loading continues at the next accepted network, and
            // traverseAdapters then reports onLoadEnded itself when the run stops; otherwise it is
            // reported here.
            if (continueLoading()) {
                traverseAdapters();
            } else if (loadStepListener != null) {
                loadStepListener.onLoadEnded();
            }
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onAdEnded() {
        }

        @Override
        public void onError() {
            currentAdapter.setListener(null);
            currentAdapter = null;

            networkIndex++;
            traverseAdapters();
        }
    }

    private final Context context;
    private final AdAdapter.Factory factory;
    private final String placeId;
    /**
     * Receives (placeId, AdSystem) pairs; when null, loading stops after the first successful ad.
     */
    private final Predicate<Pair<String, AdSystem>> continuePredicate;

    private AdPlace place;
    private AdAdapter currentAdapter;
    private boolean isLoading;
    private int networkIndex;
    private Handler timeoutHandler;
    private AdAdapter.Listener loadObserver;
    private Listener listener;
    private LoadStepListener loadStepListener;

    /**
     * Creates asynchronous ad loader.
     *
     * @param context to provide context to asynchronous task.
     * @param placeId to identify the ad place.
     * @param factory to provide runtime objects which extends {@link AdAdapter}.
     */
    public AdLoader(Context context, String placeId, AdAdapter.Factory factory) {
        this(context, placeId, factory, null);
    }

    /**
     * Creates asynchronous ad loader.
     *
     * @param context to provide context to asynchronous task.
     * @param placeId to identify the ad place.
     * @param factory to provide runtime objects which extends {@link AdAdapter}.
     * @param continuePredicate determines is available to begin next ad load after finishing current.
     */
    public AdLoader(Context context, String placeId, AdAdapter.Factory factory, Predicate<Pair<String, AdSystem>> continuePredicate) {
        this.context = context;
        this.placeId = placeId;
        this.factory = factory;
        this.continuePredicate = continuePredicate;

        this.timeoutHandler = new Handler(Looper.getMainLooper());
        this.loadObserver = new LoadObserver();
    }

    /**
     * Steps past the network that just loaded and scans forward for the first one the predicate
     * accepts, leaving networkIndex on it. Example: with networks A, B, C, a success at A where B
     * is rejected and C accepted returns true with networkIndex 2. If none match, networkIndex
     * ends at the list size and false is returned.
     */
    private boolean continueLoading() {
        if (continuePredicate != null) {
            ++networkIndex;

            while (networkIndex < place.networks.size()) {
                AdSystem adSystem = place.networks.get(networkIndex);

                if (continuePredicate.apply(new Pair<>(placeId, adSystem))){
                    return true;
                }

                ++networkIndex;
            }
        }

        return false;
    }

    /**
     * Constructs ad adapter.
     *
     * @return successful constructed {@link AdAdapter} instance or null in case of fail.
     */
    private AdAdapter createAdapter() {
        // Returns null both when the index is past the last network and when the factory throws; a
        // factory exception is reported to TrackingApi with the network and place ids and
        // otherwise swallowed.
        AdAdapter adAdapter;
        if(networkIndex >= place.networks.size()) {
            adAdapter = null;
        }
        else {
            AdSystem adSystem = place.networks.get(networkIndex);
            adAdapter = null;
            try {
                adAdapter = factory.create(context, placeId, adSystem);
            } catch (Exception e) {
                String param = "network_id=" + adSystem.id;
                param += ";place_id=" + placeId;
                TrackingApi.Helper.error(context, TrackingApi.ErrorCode.UNKNOWN_ERROR, "MoneyMinerErrorDomain", 102, param);
            }
        }
        return adAdapter;
    }

    private void interruptLoading(AdAdapter pendingAdapter) {
        // The timeout carries the adapter it was armed for; if a different adapter is current, the
        // timeout is logged and ignored rather than failing the wrong load.
        if(currentAdapter != pendingAdapter) {
            Log.e("AdLoader", "Timeout handler not stopped");
            return;
        }

        loadObserver.onError();
    }

    private void loadAdapters() {
        // Restarts from the first network and detaches any adapter still loading, so its late
        // callbacks are ignored.
        networkIndex = 0;

        if(currentAdapter != null) {
            currentAdapter.setListener(null);
            currentAdapter = null;
        }

        traverseAdapters();
    }

    private void traverseAdapters() {
        // Drops the timeout of the previous attempt before a new one can be armed.
        timeoutHandler.removeCallbacksAndMessages(null);

        AdAdapter adAdapter = null;

        // Skips networks whose adapter cannot be created; if none can, the whole run fails with
        // onError and onLoadEnded.
        while (networkIndex < place.networks.size()) {
            adAdapter = createAdapter();
            if (adAdapter != null) {
                break;
            } else {
                ++networkIndex;
            }
        }

        if(adAdapter == null) {
            isLoading = false;

            if(listener != null) {
                listener.onError();
            }

            if (loadStepListener != null) {
                loadStepListener.onLoadEnded();
            }
        }
        else {
            currentAdapter = adAdapter;
            currentAdapter.setListener(loadObserver);
            currentAdapter.load();

            final AdAdapter finalAdapter = adAdapter;

            // After 15000 ms without a result the attempt is treated as an error through
            // interruptLoading.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdLoader.this.interruptLoading(finalAdapter);
                }
            }, 15000);

            if(loadStepListener != null) {
                loadStepListener.onLoadStarted(currentAdapter.adSystem);
            }
        }
    }

    public void load() {
        boolean isLoading = this.isLoading;
        if(1 == 0) {
            this.isLoading = true;

            new AsyncTask<Void, Void, AdPlace>() {
                @Override
                protected AdPlace doInBackground(Void... params) {
                    return AdsManager.getPlace(context, placeId);
                }

                @Override
                protected void onPostExecute(AdPlace result) {
                    if (isCancelled()) {
                        AdLoader.this.isLoading = false;
                    } else if (result == null || result.networks == null) {
                        AdLoader.this.isLoading = false;

                        if(listener != null) {
                            listener.onError();
                        }
                    } else {
                        place = result;
                        loadAdapters();
                    }
                }
            }.execute();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLoadStepListener(LoadStepListener loadStepListener) {
        this.loadStepListener = loadStepListener;
    }
}
