/*
 * Loads one myTarget native ad for a numeric slot and connects it to the app's native-ad presenter
 * and listener. load() creates the SDK ad and handles its callbacks. A successful load wraps the
 * ad in a MyTargetBinder, which fills the template's views from the banner by numeric view id.
 * show() needs that binder, so it must come after a successful load. It hands the binder to the
 * presenter, passes the show on to the SDK ad, notifies the listener and sends a tracking event. A
 * click on the banner, or the end of presentation, is reported to the listener as the end of the
 * ad.
 */
package ru.cn.ad.natives.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.List;

import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.statistics.TrackingApi;

public class MyTargetNativeAdapter extends NativeAdAdapter {
    private final int slotId;
    private MyTargetBinder viewBinder;

    public MyTargetNativeAdapter(Context context, String placeId, AdSystem adSystem) {
        super(context, placeId, adSystem);
        // The slot id must be a decimal integer string, because Integer.parseInt throws
        // NumberFormatException on anything else, so a bad parameter fails construction.
        this.slotId = Integer.parseInt(adSystem.getParamOrThrow("slot_id"));
    }

    @Override
    public void show() {
        // The presenter runs this callback when it finishes showing the binder, and that is
        // reported as the end of the ad.
        getPresenter().show(viewBinder, new Runnable() {
            @Override
            public void run() {
                listener.onAdEnded();
            }
        });

        // The show is reported to the SDK ad through handleShow right after the presenter starts
        // showing the binder.
        viewBinder.onShow();

        if (listener != null) {
            listener.onAdStarted();
        }
        // The advert event is sent after every show, whether or not a listener is set.
        TrackingApi.Helper.advEvent(context, "1", placeId, adSystem, null);
    }

    @Override
    public void destroy() {
        Presenter presenter = getPresenter();
        // getPresenter() can return null here, so destroy has nothing to release in that case.
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void load() {
        NativeAd myTargetAd = new NativeAd(slotId, context);
        // Of all the SDK callbacks, only load, no-ad and click reach the adapter's listener; the
        // video and show callbacks are left empty.
        myTargetAd.setListener(new NativeAd.NativeAdListener() {
            @Override
            public void onLoad(NativeAd myTargetAd) {
                Log.i("MyTargetNativeAdapter", "On load native ad");
                // The binder is rebuilt from the ad the SDK delivered, so calling load again
                // replaces the binder that a later show() will use.
                viewBinder = new MyTargetBinder(context, myTargetAd);

                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onNoAd(String reason, NativeAd myTargetAd) {
                Log.i("MyTargetNativeAdapter", "Unable to load ad wit reason " + reason);
                // called if there is no ad available. Reason contains error's description

                if (listener != null) {
                    // The reason text is only logged; the listener gets a plain error with no
                    // details.
                    listener.onError();
                }
            }

            @Override
            public void onVideoPlay(NativeAd myTargetAd) {
            }

            @Override
            public void onVideoPause(NativeAd myTargetAd) {
            }

            @Override
            public void onVideoComplete(NativeAd myTargetAd) {
            }

            @Override
            public void onShow(NativeAd myTargetAd) {
            }

            @Override
            public void onClick(NativeAd ad) {
                Log.i("MyTargetNativeAdapter", "On click banner");
                // called upon banner click

                if (listener != null) {
                    // A click on the banner is treated like the end of the ad.
                    listener.onAdEnded();
                }
            }
        });

        // Automatic image loading is switched on before load() starts the request, whose outcome
        // arrives in the listener above.
        myTargetAd.setAutoLoadImages(true);
        myTargetAd.load();
    }

    private static final class MyTargetBinder implements ViewBinder {
        private final NativeAd nativeAd;
        private final NativePromoBanner banner;
        private final int type;

        MyTargetBinder(Context context, NativeAd nativeAd) {
            this.nativeAd = nativeAd;
            this.banner = nativeAd.getBanner();
            // The banner's navigation type is mapped to the value returned by getAdType: "web"
            // gives 1, "store" gives 2, and any other value is logged and gives -1.
            if (banner.getNavigationType().equals("web")) {
                type = 1;
            } else if (banner.getNavigationType().equals("store")) {
                type = 2;
            } else {
                Log.e("MyTargetNativeAdapter", "Unsupported type of native ad");
                type = -1;
            }
        }

        @Override
        public void bind(TextView textView, int viewId) {
            // Text view ids: 1 gets the title, 2 the description and 4 the call-to-action text.
            // Any other id leaves the view unchanged.
            switch (viewId) {
                case 1:
                    textView.setText(banner.getTitle());
                    break;
                case 2:
                    textView.setText(banner.getDescription());
                    break;
                case 4:
                    textView.setText(banner.getCtaText());
                    break;
            }
        }

        @Override
        public View registerTemplate(View view, List<View> clickableViews) {
            // The SDK gets the whole template plus the clickable subviews, so it can handle clicks
            // on them. The same view is returned unchanged.
            nativeAd.registerView(view, clickableViews);
            return view;
        }

        @Override
        public void bind(ImageView imageView, int viewId) {
            // Image view ids: 3 gets the icon and 5 the main image; other ids are ignored.
            switch (viewId) {
                case 3:
                    NativeAd.loadImageToView(banner.getIcon(), imageView);
                    break;
                case 5:
                    NativeAd.loadImageToView(banner.getImage(), imageView);
                    break;
            }
        }

        @Override
        public void bind(Button button, int viewId) {
            switch (viewId) {
                // Id 4 is also the call-to-action text in the TextView binding, so a button and a
                // text view with that id show the same label.
                case 4:
                    button.setText(banner.getCtaText());
                    break;
            }
        }

        @Override
        public int getAdType() {
            return type;
        }

        public void onShow() {
            nativeAd.handleShow();
        }
    }
}
