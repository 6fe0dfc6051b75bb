/*
 * Seek bar that marks a live position with a small white rectangle and keeps touches from moving
 * the thumb past it. setLivePosition converts a progress value into a pixel offset. onDraw paints
 * the marker unless the thumb overlaps it or the last touch was near it. onTouchEvent moves
 * touches to the right of the marker back onto it before the normal handling.
 */
package ru.cn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.cn.utils.Utils;

public class ControllerSeekBar extends AppCompatSeekBar {
    private int thumbWidth;
    /**
     * -1 means no live marker: nothing is drawn and touches are not clamped.
     */
    private int livePosition = -1;
    /**
     * Recomputed only when setLivePosition receives a new value, so a later resize or setMax
     * leaves it stale until then.
     */
    private int livePx;
    private boolean touchingInLiveRange = false;
    private final Paint paint = new Paint();

    private final int liveThumbWidth;
    private final int liveThumbHeight;

    public ControllerSeekBar(Context context) {
        this(context, null);
    }

    public ControllerSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public ControllerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint.setColor(Color.WHITE);

        liveThumbWidth = Utils.dpToPx(getContext(), 4);
        liveThumbHeight = Utils.dpToPx(getContext(), 8);
    }

    /**
     * Overlap test between a thumb centred at x and the marker. Example: thumbWidth 20 and x 100
     * give 90..110; livePx 112 with marker width 4 gives 110..114; 110 <= 110, so they overlap.
     */
    private boolean isInThumbRange(int x) {
        final int thumbLeft = x - thumbWidth / 2;
        final int thumbRight = thumbLeft + thumbWidth;

        final int liveLeft = livePx - liveThumbWidth / 2;
        final int liveRight = livePx + liveThumbWidth / 2;

        return liveRight >= thumbLeft && liveLeft <= thumbRight;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (livePosition >= 0 && !touchingInLiveRange) {
            final int seekBarWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            // Same progress-to-pixel formula as setLivePosition, so both positions share
            // coordinates; requires getMax() greater than 0.
            final int thumbPx = getPaddingLeft() + seekBarWidth * getProgress() / getMax();

            if (!isInThumbRange(thumbPx)) {
                final int seekBarHeight = getHeight() - getPaddingTop() - getPaddingBottom();
                final int py = getPaddingTop() + seekBarHeight / 2;
                canvas.drawRect(livePx - liveThumbWidth / 2,
                        py - liveThumbHeight / 2,
                        livePx + liveThumbWidth / 2,
                        py + liveThumbHeight / 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Updated on every event, including the final up, so the marker's visibility afterwards
        // follows the last touch position.
        touchingInLiveRange = isInThumbRange((int) event.getX());

        if (livePosition >= 0 && event.getX() > livePx) {
            // Example: with livePx 300, a touch at x 350 is handled as if at 300, so progress
            // stops at the live position.
            event.setLocation(livePx, event.getY());
            return super.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setLivePosition(int livePosition) {
        if (livePosition != this.livePosition) {
            this.livePosition = livePosition;
            final int seekBarWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            // Example: width 500, no padding, max 1000, livePosition 600 gives 300 px; before
            // layout the width is 0, so livePx is just the left padding.
            livePx = getPaddingLeft() + seekBarWidth * livePosition / getMax();
            invalidate();
        }
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);

        if (thumb != null) {
            // A thumb without intrinsic width reports -1; a null thumb keeps the previous width.
            thumbWidth = thumb.getIntrinsicWidth();
        }
    }
}
