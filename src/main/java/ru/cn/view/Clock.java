/*
 * A text view that redraws every second. It shows either the wall clock shifted by an offset in
 * seconds or, after setTimerMode, the time elapsed since a start point with a minus sign in front.
 * The ticker starts when the view is attached and stops when it is detached. In kids mode the
 * seconds of an eight-character clock text get their own text style.
 */
package ru.cn.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;

import java.util.Calendar;
import java.util.TimeZone;

import ru.cn.tw.R;
import ru.cn.utils.KidsObject;

public class Clock extends CustomFontTextView {
    Calendar mCalendar = Calendar.getInstance();
    private Handler mHandler;
    private Runnable mTicker;
    private boolean mTickerStopped = false;

    String mClockFormat = "kk:mm:ss";
    String mTimerFormatLong = "-kk:mm:ss";
    String mTimerFormatShort = "-mm:ss";

    boolean isKidsMode = false;

    private boolean mTimerMode = false;
    private Calendar mStartTime = Calendar.getInstance();
    private int mOffset = 0;
    private boolean mPaused = false;

    public Clock(Context context, AttributeSet attrs) {
        super(context, attrs);
        isKidsMode = KidsObject.isKidsMode(context);
    }

    /**
     * In timer mode the elapsed milliseconds go into a UTC calendar, so the fields show the
     * duration without the local zone offset. One hour (3600000 ms) or more uses the long format
     * and less uses the short one, e.g. 90000 ms gives "-01:30".
     */
    private void update() {
        long millis = System.currentTimeMillis();
        String m = mClockFormat;

        if (!mTimerMode) {
            if (!mPaused)
                mCalendar.setTimeInMillis(millis + mOffset * 1000);
        } else {
            if (mPaused)
                mStartTime.setTimeInMillis(millis + mOffset * 1000);

            millis -= mStartTime.getTimeInMillis();
            mCalendar.setTimeInMillis(millis);
            mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (millis >= 3600000) {
                m = mTimerFormatLong;
            } else {
                m = mTimerFormatShort;
            }
        }

        final String time = (String) DateFormat.format(m, mCalendar);
        SpannableString spannable = new SpannableString(time);

        // Only the eight-character clock text qualifies: for "12:34:56", characters 5 to 8 are
        // ":56". The six- and nine-character timer texts are never styled.
        if (isKidsMode && time.length() == 8) {
            spannable.setSpan(new TextAppearanceSpan(getContext(), R.style.TimerUnitTextStyle), 5, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(spannable);
    }

    @Override
    protected void onAttachedToWindow() {
        mTickerStopped = false;
        super.onAttachedToWindow();
        mHandler = new Handler();

        /**
         * requests a tick on the next hard-second boundary
         */
        mTicker = new Runnable() {
            public void run() {
                if (mTickerStopped) return;
                update();
                invalidate();
                long now = SystemClock.uptimeMillis();
                // Rounds up to the next whole second, e.g. uptime 12345 gives 13000. An exact
                // boundary such as 13000 waits a full second, to 14000.
                long next = now + (1000 - now % 1000);
                mHandler.postAtTime(mTicker, next);
            }
        };
        mTicker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pending tick still fires once, but it returns without rescheduling.
        mTickerStopped = true;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    /**
     * startTime is in seconds. For example, 90 puts the start point 90 s before now, so the first
     * update shows "-01:30".
     */
    public void setTimerMode(int startTime) {
        mTimerMode = true;
        mStartTime.setTimeInMillis(System.currentTimeMillis() - startTime * 1000);
        mOffset = -startTime;
        update();
    }

}
