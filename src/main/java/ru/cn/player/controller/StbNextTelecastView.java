/*
 * Shows an "up next" card for the following telecast with a countdown, then asks the listener to
 * play it when the countdown ends or when the image wrapper is clicked. A Handler bound to this
 * view delivers message 1 to handleMessage about once a second, and each tick lowers the shared
 * counter and schedules the next tick. show() resets the counter and clears pending ticks before
 * starting a new chain, and hide() removes pending ticks to stop it. The listener must be set
 * before either playback path runs, because both call it directly.
 */
package ru.cn.player.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.cn.api.tv.replies.Telecast;
import ru.cn.api.tv.replies.TelecastImage;
import ru.cn.utils.Utils;

public class StbNextTelecastView extends FrameLayout implements Handler.Callback {

    /**
     * Ticks left in the countdown. For example, show() sets 10 and displays 10, the tenth tick
     * displays 0, and the eleventh tick (about 11 s after show) hides the card and plays.
     */
    private int nextTelecastTimerCount = 10;
    private TextView nextTelecastDateTime;
    private ViewGroup nextTelecastImageWrapper;
    private ImageView nextTelecastImage;
    private TextView nextTelecastTimer;
    private TextView nextTelecastTitle;
    /**
     * Id of the telecast on the card, passed to the listener with auto=true from the countdown or
     * false from a click.
     */
    private long telecastId;
    private Handler handler;
    private Listener listener;

    public StbNextTelecastView(Context context) {
        this(context, null);
    }

    public StbNextTelecastView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Messages posted to this handler come back to handleMessage on the thread whose looper
        // the handler was created on.
        handler = new Handler(this);

        LayoutInflater.from(context).inflate(R.layout.player_next_telecast, this);

        nextTelecastImageWrapper = findViewById(R.id.nextTelecastImageWrapper);
        nextTelecastImage = findViewById(R.id.nextTelecastImage);
        nextTelecastTimer = findViewById(R.id.nextTelecastTimer);
        nextTelecastTitle = findViewById(R.id.nextTelecastTitle);
        nextTelecastDateTime = findViewById(R.id.nextTelecastDateTime);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 is the only one consumed; any other code returns false so it is left
        // unhandled.
        switch (msg.what) {
            case 1:
                // Countdown tick: update the timer or start the next telecast when it runs out
                if (nextTelecastTimerCount > 0) {
                    --nextTelecastTimerCount;
                    nextTelecastTimer.setText(String.format(getContext().getString(R.string.next_telecast_timer),
                            nextTelecastTimerCount));
                    handler.sendEmptyMessageDelayed(1, 1000);
                } else {

                    // Hides the card before notifying, so the card is already gone when the
                    // listener starts the next telecast; no new tick is scheduled on this path.
                    setVisibility(GONE);
                    listener.playNextTelecast(telecastId, true);
                }

                return true;
        }
        return false;
    }

    /**
     * Removing pending ticks matters even when already hidden, otherwise a scheduled tick could
     * still reach zero and start playback.
     */
    public void hide() {
        if (this.getVisibility() == VISIBLE)
            this.setVisibility(GONE);
        handler.removeMessages(1);

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show(Telecast telecast) {

        nextTelecastTimerCount = 10;

        // With a null telecast only the counter is reset, so a countdown already running keeps
        // ticking from 10.
        if (telecast != null) {

            telecastId = telecast.id;

            TelecastImage telecastImage = telecast.getImage(TelecastImage.Profile.MAIN);
            // location stays null when the telecast has no MAIN-profile image.
            String location = telecastImage != null ? telecastImage.location : null;

            Picasso.with(getContext()).load(location).fit().placeholder(R.drawable.tv_program_placeholder).into(nextTelecastImage);
            String date = Utils.format(telecast.date.toCalendar(), "dd MMMM, HH:mm ");

            nextTelecastTimer.setText(String.format(getContext().getString(R.string.next_telecast_timer), nextTelecastTimerCount));
            nextTelecastTitle.setText(telecast.title);
            nextTelecastDateTime.setText(date);

            // Clearing first keeps one tick chain; calling show twice would otherwise run two
            // chains and count down twice as fast.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 1000);

            // Focusing the wrapper lets the remote's select key trigger the click listener below.
            nextTelecastImageWrapper.requestFocus();
            nextTelecastImageWrapper.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    setVisibility(View.GONE);
                    handler.removeMessages(1);
                    listener.playNextTelecast(telecastId, false);
                }
            });

            // Returning false leaves every key to the wrapper's default handling, including the
            // click.
            nextTelecastImageWrapper.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return false;
                }
            });

            setVisibility(VISIBLE);
        }
    }


    public interface Listener {

        void playNextTelecast(long telecastId, boolean auto);
    }
}
