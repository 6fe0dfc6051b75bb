/*
 * Loads an Audience Network native ad and presents it through the shared presenter and ViewBinder
 * contract. load() creates the ad and attaches a listener that maps errors, loads and clicks onto
 * the adapter listener. It builds the binder straight away, before any result, so show() finds one
 * once load() has run. The binder fills template views by numeric slot ids (1 title, 2 body, 3
 * icon, 4 call to action, 5 cover image) and registers the template for clicks. destroy() tears
 * down the presenter, then the binder, and clears the binder field.
 */
package ru.cn.ad.natives.adapters;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Pinkamena;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.EnumSet;
import java.util.List;

import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.statistics.TrackingApi;

public class FacebookNativeAdapter extends NativeAdAdapter {
    private final String placementId;
    private FacebookBinder viewBinder;

    public FacebookNativeAdapter(Context context, String placeId, AdSystem adSystem) {
        super(context, placeId, adSystem);
        placementId = adSystem.getParamOrThrow("placement_id");
    }

    @Override
    public void destroy() {
        Presenter presenter = getPresenter();
        if (presenter != null) {
            presenter.destroy();
        }

        if (viewBinder != null) {
            viewBinder.destroy();
            // Cleared so that a repeated destroy skips the already released ad.
            viewBinder = null;
        }
    }

    @Override
    public void load() {
        NativeAd nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            // A click is tracked as event "6" and also ends the ad for the listener.
            @Override
            public void onAdClicked(Ad ad) {
                TrackingApi.Helper.advEvent(context, "6", placeId, adSystem, null);
                if (listener != null) {
                    listener.onAdEnded();
                }
            }

            // Impressions are not forwarded from here; show() reports its own event instead.
            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // Built before the ad has loaded. The binder reads the ad's fields only when the presenter
        // binds views.
        viewBinder = new FacebookBinder(nativeAd);

        EnumSet<NativeAd.MediaCacheFlag> mediaFlag = EnumSet.of(
                NativeAd.MediaCacheFlag.ICON, NativeAd.MediaCacheFlag.IMAGE);

        Pinkamena.DianePie();
    }

    @Override
    public void show() {
        // The presenter gets a completion callback that forwards to onAdEnded when it runs. The
        // start signal and impression event follow right after the binder is handed over.
        getPresenter().show(viewBinder, new Runnable() {
            @Override
            public void run() {
                listener.onAdEnded();
            }
        });

        if (listener != null) {
            listener.onAdStarted();
        }

        TrackingApi.Helper.advEvent(context, "1", placeId, adSystem, null);
    }

    private static final class FacebookBinder implements ViewBinder {
        private final NativeAd nativeAd;

        FacebookBinder(NativeAd nativeAd) {
            this.nativeAd = nativeAd;
        }

        @Override
        public int getAdType() {
            return 2;
        }

        /**
         * No wrapper view is made here: the template itself is registered together with the
         * caller's clickable views, and then returned.
         */
        @Override
        public View registerTemplate(View templateView, List<View> clickableViews) {
            nativeAd.registerViewForInteraction(templateView, clickableViews);
            return templateView;
        }

        @Override
        public void bind(TextView textView, int id) {
            switch (id) {
                case 1:
                    textView.setText(nativeAd.getAdTitle());
                    break;
                case 2:
                    textView.setText(nativeAd.getAdBody());
                    break;
                case 4:
                    textView.setText(nativeAd.getAdCallToAction());
                    break;
            }
        }

        @Override
        public void bind(ImageView imageView, int id) {
            // The SDK helper fetches and sets each image. A missing icon or cover image leaves the
            // view untouched.
            final NativeAd.Image image;
            switch (id) {
                case 3:
                    image = nativeAd.getAdIcon();
                    if (image != null) {
                        NativeAd.downloadAndDisplayImage(image, imageView);
                    }
                    break;
                case 5:
                    image = nativeAd.getAdCoverImage();
                    if (image != null) {
                        NativeAd.downloadAndDisplayImage(image, imageView);
                    }
                    break;
            }
        }

        @Override
        public void bind(Button button, int id) {
            // Only slot 4 applies to buttons; any other id leaves the button as it is.
            switch (id) {
                case 4:
                    button.setText(nativeAd.getAdCallToAction());
                    break;
            }
        }

        /**
         * Destroys the ad, then unregisters the template from it.
         */
        public void destroy() {
            nativeAd.destroy();
            nativeAd.unregisterView();
        }
    }
}
