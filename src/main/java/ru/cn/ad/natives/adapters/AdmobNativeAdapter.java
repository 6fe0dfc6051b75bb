/*
 * Loads a Google native ad that may arrive as either an app-install or a content ad, and presents
 * it through the shared presenter and ViewBinder contract. load() registers one callback per
 * format; whichever fires wraps the ad in a matching binder, stores it in viewBinder and signals
 * onAdLoaded. The general AdListener handles failure and leaving the app. show() hands that binder
 * to the presenter, which fills template views by numeric slot ids: 1 headline, 2 body, 3 icon or
 * logo, 4 call to action, 5 main image. destroy() tears down the presenter first, then the binder
 * and its ad.
 */
package ru.cn.ad.natives.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Pinkamena;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

import ru.cn.ad.AdsManager;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.statistics.TrackingApi;

public class AdmobNativeAdapter extends NativeAdAdapter {
    /**
     * Null until one of the format callbacks fires. It is set by load() and read by show() and
     * destroy().
     */
    private AdmobBinder viewBinder;
    private final String bannerId;

    public AdmobNativeAdapter(Context context, String placeId, AdSystem adSystem) {
        super(context, placeId, adSystem);

        bannerId = adSystem.getParamOrThrow("banner_id");
    }

    /**
     * Both parts are optional: there may be no presenter, and no ad may have loaded.
     */
    @Override
    public void destroy() {
        Presenter presenter = getPresenter();

        if (presenter != null) {
            presenter.destroy();
        }

        if (viewBinder != null) {
            viewBinder.destroy();
        }
    }

    @Override
    public void load() {
        AdLoader.Builder builder = new AdLoader.Builder(context, bannerId);
        // Both install and content formats are requested. The one the SDK returns decides which
        // binder is built, and it replaces any earlier binder.
        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                Log.i("AdmobNativeAdapter", "install ad");
                viewBinder = new InstallBinder(context, appInstallAd);
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd contentAd) {
                Log.i("AdmobNativeAdapter", "content ad");
                viewBinder = new ContentBinder(context, contentAd);
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.i("AdmobNativeAdapter", "closed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("AdmobNativeAdapter", "failed");
                if (listener != null) {
                    listener.onError();
                }
            }

            // Leaving the app counts as a click: it is tracked and also ends the ad for the
            // listener.
            @Override
            public void onAdLeftApplication() {
                Log.i("AdmobNativeAdapter", "app left");
                TrackingApi.Helper.advEvent(context, "6", placeId, adSystem, null);
                if (listener != null) {
                    listener.onAdEnded();
                }
            }

            @Override
            public void onAdLoaded() {
                Log.i("AdmobNativeAdapter", "loaded");
            }

            @Override
            public void onAdOpened() {
                Log.i("AdmobNativeAdapter", "opened");
            }
        }).build();
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (AdsManager.getDeviceId(context) != null) {
            adRequestBuilder.addTestDevice(AdsManager.getDeviceId(context));
        }
        AdRequest adRequest = adRequestBuilder.build();
        Pinkamena.DianePie();
    }

    @Override
    public void show() {
        // The presenter receives a completion callback that forwards to onAdEnded when it runs.
        // The start signal and impression event follow immediately after the handover, so a loaded
        // binder is assumed.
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

    /**
     * Adds a destroy step to ViewBinder, so the adapter can release either format through one
     * field.
     */
    private static abstract class AdmobBinder implements ViewBinder {
        public abstract void destroy();
    }

    private static final class InstallBinder extends AdmobBinder {
        private final NativeAppInstallAd installAd;

        /**
         * The SDK's container view: asset views are registered on it, and the caller's template is
         * placed inside it.
         */
        private NativeAppInstallAdView adView;

        InstallBinder(Context context, NativeAppInstallAd ad) {
            this.installAd = ad;

            adView = new NativeAppInstallAdView(context);
            adView.setNativeAd(ad);
        }

        @Override
        public int getAdType() {
            // Install ads report type 2, the same value the Facebook binder uses; the content
            // binder reports 1.
            return 2;
        }

        /**
         * clickableViews is ignored here, because clicks go through the asset views registered on
         * adView. The caller must show the returned wrapper rather than its own template.
         */
        @Override
        public View registerTemplate(View templateView, List<View> clickableViews) {
            adView.addView(templateView);
            return adView;
        }

        @Override
        public void bind(TextView textView, int id) {
            switch (id) {
                case 1:
                    adView.setHeadlineView(textView);
                    textView.setText(installAd.getHeadline());
                    break;
                case 2:
                    // A missing body leaves the text view untouched and unregistered.
                    if (installAd.getBody() != null) {
                        adView.setBodyView(textView);
                        textView.setText(installAd.getBody());
                    }
                    break;
                case 4:
                    adView.setCallToActionView(textView);
                    textView.setText(installAd.getCallToAction());
                    break;
            }
        }

        @Override
        public void bind(ImageView imageView, int id) {
            switch (id) {
                case 3:
                    adView.setIconView(imageView);
                    imageView.setImageDrawable(installAd.getIcon().getDrawable());
                    break;
                case 5:
                    // Only the first image is shown; an empty list leaves the view unset and
                    // unregistered.
                    if (installAd.getImages().size() > 0) {
                        adView.setImageView(imageView);
                        imageView.setImageDrawable(installAd.getImages().get(0).getDrawable());
                    }
                    break;
            }
        }

        @Override
        public void bind(Button button, int id) {
            switch (id) {
                case 4:
                    adView.setCallToActionView(button);
                    button.setText(installAd.getCallToAction());
                    break;
            }
        }

        /**
         * Releases the ad, empties the wrapper of the caller's template, then destroys the
         * wrapper.
         */
        @Override
        public void destroy() {
            installAd.destroy();
            adView.removeAllViews();
            adView.destroy();
        }
    }

    private static final class ContentBinder extends AdmobBinder {
        private final NativeContentAd contentAd;
        private NativeContentAdView adView;

        ContentBinder(Context context, NativeContentAd ad) {
            this.contentAd = ad;

            adView = new NativeContentAdView(context);
            adView.setNativeAd(ad);
        }

        @Override
        public int getAdType() {
            return 1;
        }

        @Override
        public View registerTemplate(View templateView, List<View> clickableViews) {
            adView.addView(templateView);
            return adView;
        }

        @Override
        public void bind(TextView textView, int id) {
            switch (id) {
                case 1:
                    adView.setHeadlineView(textView);
                    textView.setText(contentAd.getHeadline());
                    break;
                case 2:
                    if (contentAd.getBody() != null) {
                        adView.setBodyView(textView);
                        textView.setText(contentAd.getBody());
                    }
                    break;
                case 4:
                    adView.setCallToActionView(textView);
                    textView.setText(contentAd.getCallToAction());
                    break;
            }
        }

        @Override
        public void bind(ImageView imageView, int id) {
            // In content ads slot 3 shows the advertiser logo rather than an app icon, and it is
            // skipped when the ad has none.
            switch (id) {
                case 3:
                    if (contentAd.getLogo() != null) {
                        adView.setLogoView(imageView);
                        imageView.setImageDrawable(contentAd.getLogo().getDrawable());
                    }
                    break;
                case 5:
                    // As with install ads, only the first image is used, and an empty list leaves
                    // the view unset.
                    if (contentAd.getImages().size() > 0) {
                        adView.setImageView(imageView);
                        imageView.setImageDrawable(contentAd.getImages().get(0).getDrawable());
                    }
                    break;
            }
        }

        @Override
        public void bind(Button button, int id) {
            switch (id) {
                case 4:
                    adView.setCallToActionView(button);
                    button.setText(contentAd.getCallToAction());
                    break;
            }
        }

        /**
         * Same teardown order as the install binder: the ad, then the template removal, then the
         * wrapper.
         */
        @Override
        public void destroy() {
            contentAd.destroy();
            adView.removeAllViews();
            adView.destroy();
        }
    }
}
