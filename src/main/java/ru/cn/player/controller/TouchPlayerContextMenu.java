/*
 * Shows an overlay offering the next recommended telecast, with its title and image and a progress
 * bar that fills over eight seconds. When a delayed handler message fires, the telecast id is
 * reported to the listener as an automatic pick. Tapping play reports it as a user pick and
 * tapping close reports onClose. Both taps remove the pending message and hide the overlay. The
 * handler calls back into this view, and the telecast id travels in the message's data bundle.
 */
package ru.cn.player.controller;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.R;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.cn.api.tv.replies.Telecast;
import ru.cn.api.tv.replies.TelecastImage;
import ru.cn.statistics.AnalyticsManager;

public class TouchPlayerContextMenu extends FrameLayout implements Handler.Callback {
    private static final String LOG_TAG = TouchPlayerContextMenu.class.getSimpleName();

    private TextView telecastTitle;
    private ImageView image;
    private ProgressBar progressBar;
    private ImageButton playNextRecommendation;
    private EventListener eventListener = null;
    /**
     * Posts the delayed MSG on the thread that created the view and delivers it to handleMessage,
     * because this view is its callback.
     */
    private Handler handler;

    public TouchPlayerContextMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchPlayerContextMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(2131493024, this);

        image = findViewById(R.id.image);
        telecastTitle = findViewById(R.id.title);

        TextView close = findViewById(2131296362);
        progressBar = findViewById(2131296357);
        playNextRecommendation = findViewById(2131296592);

        handler = new Handler(this);

        close.setOnClickListener(view -> {
            Log.d(LOG_TAG, "onClick: closeButton");
            AnalyticsManager.recommend_next("close");
            // Removing the pending MSG keeps the automatic pick from firing after the user closed
            // the overlay.
            if (handler != null)
                handler.removeMessages(MSG);
            if (eventListener != null) eventListener.onClose();
            hide();
        });
    }

    private void hide() {
        setVisibility(GONE);
    }

    private void showImage(Telecast telecast) {
        // When the telecast has no MAIN image, imageLocation stays null and Picasso is asked to
        // load that null location.
        TelecastImage telecastImage = telecast.getImage(TelecastImage.Profile.MAIN);

        String imageLocation = null;

        if (telecastImage != null) {
            imageLocation = telecastImage.location;
        }

        Picasso.with(getContext())
                .load(imageLocation)
                .fit()
                .placeholder(2131231406)
                .into(image);
    }

    private void startNextRecommendationAnimation(long duration) {
        // Drives the bar from 0 to 100 at a constant rate; over 8000 ms it advances about one step
        // every 80 ms, in step with the timer.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }

    private static final int MSG = 42;
    /**
     * The id rides in the message bundle under "telecastId", so handleMessage knows which telecast
     * to report when the delay ends.
     */
    private void startTimer(long delayMillis, long telecastId) {
        Message message = Message.obtain(handler, MSG);
        Bundle extras = new Bundle();
        extras.putLong("telecastId", telecastId);
        message.setData(extras);
        handler.sendMessageDelayed(message, delayMillis);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case MSG:
                if (eventListener != null) {
                    Bundle extras = msg.peekData();
                    // -1 means the bundle has no id, and nothing is reported then. A real id is
                    // sent with userWaitEnd true, marking an automatic pick.
                    long telecastId = extras.getLong("telecastId", -1);
                    if (telecastId != -1) {
                        eventListener.onSelectMedia(telecastId, true);
                        AnalyticsManager.recommend_next("watch_auto");
                    }
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    public void setListener(EventListener listener) {
        this.eventListener = listener;
    }

    /**
     * A null item does nothing. Each call replaces the watch listener and queues a new timer; a
     * timer from an earlier call is removed.
     */
    public void show(Telecast recommendedItem) {
        if (recommendedItem != null) {
            telecastTitle.setText(recommendedItem.title);
            showImage(recommendedItem);
            // Each click handler captures this call's item, so a tap reports the telecast
            // currently shown, with userWaitEnd false.
            playNextRecommendation.setOnClickListener(view -> {
                Log.d(LOG_TAG, "onClick: watch");
                AnalyticsManager.recommend_next("watch");
                if (handler != null)
                    handler.removeMessages(MSG);
                if (eventListener != null) eventListener.onSelectMedia(recommendedItem.id, false);
                hide();
            });

            handler.removeMessages(MSG);
            // Timer and progress bar share the same 8000 ms, so the bar is full when the automatic
            // pick fires.
            startTimer(8000, recommendedItem.id);
            startNextRecommendationAnimation(8000);

            setVisibility(VISIBLE);
        }
    }

    public interface EventListener {
        void onClose();

        void onSelectMedia(long telecastId, boolean userWaitEnd);
    }
}
