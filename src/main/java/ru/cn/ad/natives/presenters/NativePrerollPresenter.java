/*
 * Shows a native ad centred in a container with an eight-second countdown that closes it. show
 * binds the ad into a template inflated once in the constructor, adds the registered view to the
 * container and starts the countdown. The Handler, built with this object as its callback,
 * delivers message 1 once a second to handleMessage, which either redraws the attribution text or
 * runs the close callback. destroy stops the countdown and removes the view.
 */
package ru.cn.ad.natives.presenters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.design.R;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import ru.cn.ad.natives.adapters.NativeAdAdapter;
import ru.cn.utils.Utils;

public class NativePrerollPresenter implements Handler.Callback, NativeAdAdapter.Presenter {
    private View adView;
    private Runnable closeCallback;
    private String attributionFormat;
    private TextView attributionView;
    private final View templateView;
    private final ViewGroup containerView;
    private final Handler handler;
    private int timeRemains = 8;
    /**
     * Match parent on phones, wrap content on tablets.
     */
    private int layoutHeight = FrameLayout.LayoutParams.MATCH_PARENT;

    public NativePrerollPresenter(Context context, ViewGroup containerView) {
        LayoutInflater inflater = LayoutInflater.from(context);

        templateView = inflater.inflate(2131492929, null);
        this.containerView = containerView;
        // Passing this makes the Handler route each message to handleMessage first.
        handler = new Handler(this);

        attributionFormat = context.getString(2131623970);
        attributionView = (TextView) templateView.findViewById(R.id.preroll_attribution);

        if (Utils.isTablet(context)) {
            layoutHeight = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Shows the current count through attributionFormat and schedules the next tick one second
     * later, so each call keeps the countdown going.
     */
    private void updateAttributionView() {
        attributionView.setText(String.format(attributionFormat, timeRemains));
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    public void destroy() {
        // Removing message 1 stops the countdown, so closeCallback no longer runs after the view
        // is gone.
        handler.removeMessages(1);
        containerView.removeView(adView);
    }

    public boolean handleMessage(Message msg) {
        boolean handled = true;

        switch (msg.what) {
            case 1:
                timeRemains--;

                // Trace: show displays 8, and each second the count drops to 7, 6 down to 1 and is
                // redrawn. On the eighth tick it reaches 0, and close runs instead, about 8 s
                // after show.
                if (timeRemains > 0) {
                    updateAttributionView();
                } else {
                    closeCallback.run();
                }
                break;
            // Returning false lets the Handler process any other message itself.
            default:
                handled = false;
        }

        return handled;
    }

    public void show(NativeAdAdapter.ViewBinder adViewBinder, Runnable close) {
        adViewBinder.bind((TextView) templateView.findViewById(R.id.title), 1);
        adViewBinder.bind((TextView) templateView.findViewById(ru.cn.guides.R.id.text),
                2);

        ImageView imageView = (ImageView) templateView.findViewById(R.id.image);
        // Cleared so a previous ad's image does not linger on the reused template.
        imageView.setImageDrawable(null);
        adViewBinder.bind(imageView, 5);

        Button button = (Button) templateView.findViewById(R.id.call_to_action);
        adViewBinder.bind(button, 4);

        ImageView iconView = (ImageView) templateView.findViewById(2131296518);

        // Ad type 2 also shows an icon
        if (adViewBinder.getAdType() == 2) {
            iconView.setImageDrawable(null);
            adViewBinder.bind(iconView, 3);
            iconView.setVisibility(View.VISIBLE);
        } else if (button != null) {
            iconView.setVisibility(View.GONE);
        }

        // Stored before the countdown starts, so the final tick always has a callback to run.
        closeCallback = close;
        timeRemains = 8;
        updateAttributionView();

        adView = adViewBinder.registerTemplate(templateView, Arrays.asList((View) button));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, layoutHeight);
        params.gravity = Gravity.CENTER;
        containerView.addView(adView, params);
    }
}
