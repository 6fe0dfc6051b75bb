/*
 * Shows a single ad before content. The constructor first asks the shared preload cache for an
 * adapter matching the meta tags. If there is none, load fetches one through this banner's own
 * AdLoader and times the load across ad systems. play attaches the adapter to the given player and
 * container and shows it. When the ad starts, an adapter taken from the cache is consumed so the
 * cache will not hand it out again. A cached adapter that was never shown stays with the cache and
 * is not destroyed here.
 */
package ru.cn.ad;

import android.content.Context;
import android.view.ViewGroup;

import com.Pinkamena;

import java.util.List;

import ru.cn.ad.natives.adapters.NativeAdAdapter;
import ru.cn.ad.video.RenderingSettings;
import ru.cn.ad.video.adapters.VideoAdAdapter;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.player.SimplePlayer;
import ru.cn.statistics.TimeMeasure;
import ru.cn.statistics.TrackingApi;

public class PreRollBanner {

    private final Context context;
    private final String placeId;
    private final AdLoader adLoader;
    private AdAdapter adapter;
    private boolean isShown;
    private Listener listener;
    /**
     * True when the adapter came from the preload cache rather than from this banner's loader.
     */
    private boolean preloaded;
    private NativeAdAdapter.Presenter nativePresenter;

    public PreRollBanner(Context context, String placeId, AdAdapter.Factory factory, List<Long> metaTags) {
        this.context = context;
        this.placeId = placeId;
        adLoader = new AdLoader(context, placeId, factory);
        adapter = AdsManager.preloader().getAdapter(placeId, metaTags);
        preloaded = adapter != null;
    }

    public void destroy() {
        if (adapter != null) {
            adapter.setListener(null);
            // A preloaded adapter that never started still sits in the cache's list, so here it is
            // only dropped, not destroyed. Once shown, it has been consumed and this banner
            // destroys it.
            if (!preloaded || isShown) {
                adapter.destroy();
            }

            adapter = null;
        }
    }

    public String getPlaceId() {
        return placeId;
    }

    public boolean isReady() {
        return adapter != null;
    }

    public void load() {
        // A cached or already-loaded adapter reports success at once, without loading again.
        if (isReady()) {
            if (listener != null) {
                listener.adLoadingFinished(true);
            }
        } else {
            adLoader.setListener(new AdLoader.Listener() {
                public void onError() {
                    if (listener != null) {
                        listener.adLoadingFinished(false);
                    }
                }

                public void onLoaded(AdAdapter ad) {
                    adapter = ad;
                    if (listener != null) {
                        listener.adLoadingFinished(true);
                    }
                }
            });

            adLoader.setLoadStepListener(new AdLoader.LoadStepListener() {
                // One measurement per load: the first ad system tried starts it, later systems
                // continue it, and the end of loading closes and reports it.
                private TimeMeasure timeMeasure;

                @Override
                public void onLoadEnded() {
                    if (timeMeasure != null) {
                        timeMeasure.measureEnd();

                        TrackingApi.Helper.timeMeasure(context, TrackingApi.TypeOfMeasure.VIDEO_BANNER_LOAD, timeMeasure);
                    }
                }

                @Override
                public void onLoadStarted(AdSystem adSystem) {
                    if (timeMeasure == null) {
                        timeMeasure = new TimeMeasure();
                        timeMeasure.measureStart(adSystem.name);
                    } else {
                        timeMeasure.measureContinue(adSystem.name);
                    }
                }
            });

            Pinkamena.DianePie();
        }
    }

    public void play(SimplePlayer simplePlayer, ViewGroup container) {
        if (adapter != null) {
            // The listener is set before show, so callbacks fired during show reach it.
            adapter.setListener(new AdAdapter.Listener() {
                @Override
                public void onAdEnded() {
                    // isShown is already true here, so destroy also destroys a preloaded adapter.
                    destroy();
                    if (listener != null) {
                        listener.adCompleted();
                    }
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdStarted() {
                    isShown = true;

                    // Removing the adapter from the cache once it starts keeps it from being
                    // handed to another banner.
                    if (preloaded) {
                        AdsManager.preloader().consume(adapter);
                    }

                    if (listener != null) {
                        listener.adStarted();
                    }
                }

                @Override
                public void onError() {
                }
            });
            // Reset for this play; onAdStarted must fire again to mark the adapter shown.
            isShown = false;

            if (adapter instanceof VideoAdAdapter) {
                // A fresh RenderingSettings for each play ties the video ad to the given player
                // and container.
                RenderingSettings renderingSettings = new RenderingSettings();
                renderingSettings.player = simplePlayer;
                renderingSettings.container = container;
                ((VideoAdAdapter) adapter).setRenderingSettings(renderingSettings);
            } else if (adapter instanceof NativeAdAdapter) {
                ((NativeAdAdapter) adapter).setPresenter(nativePresenter);
            }
            adapter.show();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setNativePresenter(NativeAdAdapter.Presenter nativePresenter) {
        this.nativePresenter = nativePresenter;
    }

    public interface Listener {
        void adCompleted();

        void adLoadingFinished(boolean loaded);

        void adStarted();
    }
}
