/*
 * Builds a FrameLayout overlay with a countdown label at the bottom start and a hidden skip button
 * at the bottom end, driven by setDuration and then repeated setPosition calls. The one listener
 * receives both overlay taps and skip presses. Once setSkipPositionMs is called, each setPosition
 * also updates the button's text and enabled state, and the first position at or past the skip
 * point runs the onSkipAvailable hook, which subclasses override.
 */
package ru.cn.ad.video.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.cn.tw.R;

/**
 * Overlay over a playing video ad: the time left in the corner, a skip button once a skip
 * position is set (enabled from that position on), and a tap on the ad when it is clickable.
 */
public class MobileVideoMediaControl implements MediaControl {
    /**
     * context, skipButton and listener are package-visible because TVVideoMediaControl uses them
     * in its onSkipAvailable.
     */
    final Context context;
    final Button skipButton;
    Listener listener;

    private final FrameLayout view;
    private final TextView timeView;
    private long duration;
    /**
     * Negative means no skip point, so setPosition updates only the countdown.
     */
    private long skipPositionMs = -1;
    /**
     * Set once and never cleared, so seeking back below the skip point disables the button but
     * does not fire the hook again.
     */
    private boolean skipAvailable;

    public MobileVideoMediaControl(Context context) {
        this.context = context;

        view = new FrameLayout(context);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked();
                }
            }
        });
        // setOnClickListener marks the view clickable, so this must come after it to ignore taps
        // until setClickable(true).
        view.setClickable(false);

        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        timeView.setBackgroundColor(0xB0000000);
        timeView.setPadding(12, 6, 12, 6);
        view.addView(timeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));

        skipButton = new Button(context);
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSkipped();
                }
            }
        });
        view.addView(skipButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
        // Shows the full remaining time before playback reports any position.
        setPosition(0);
    }

    @Override
    public void setPosition(long position) {
        // Rounds up to whole seconds: duration 15000 and position 14001 give 1998 / 1000 = 1,
        // position 15000 gives 0, and later positions are clamped to 0.
        long secondsLeft = Math.max(0, (duration - position + 999) / 1000);
        timeView.setText(context.getString(R.string.ad_control_time_left, secondsLeft));

        if (skipPositionMs < 0) {
            return;
        }

        // With a skip point of 5000, position 3200 shows "skip in" with (1800 + 999) / 1000 = 2
        // and keeps the button disabled, while position 5000 enables it.
        if (position >= skipPositionMs) {
            skipButton.setText(R.string.ad_control_skip);
            skipButton.setEnabled(true);
            if (!skipAvailable) {
                skipAvailable = true;
                onSkipAvailable();
            }
        } else {
            skipButton.setText(context.getString(R.string.ad_control_skip_in, (skipPositionMs - position + 999) / 1000));
            skipButton.setEnabled(false);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        view.setClickable(clickable);
    }

    @Override
    public void setSkipPositionMs(long skipPositionMs) {
        this.skipPositionMs = skipPositionMs;
        // The button becomes visible at once, but its text is filled in only by the next
        // setPosition.
        skipButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * This is empty here and is called from setPosition at most once per instance.
     */
    void onSkipAvailable() {
    }
}
