/*
 * Seek bar shown vertically by drawing a horizontal one rotated by -90 degrees. onMeasure and
 * onSizeChanged pass width and height swapped to the base class so it lays out as if horizontal,
 * and onDraw rotates the canvas to match. onTouchEvent maps the vertical touch position to
 * progress itself, and the thumb is repositioned from the progress drawable's bounds on each draw.
 */
package ru.cn.tw.stb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class VerticalSeekBar extends AppCompatSeekBar {
    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Drawable thumbDrawable;

    /**
     * Places the thumb along the horizontal track, keeping its vertical bounds: e.g. track width
     * 200, progress 30 and max 100 give delta 60, so the thumb's left edge sits 60 px from the
     * track's left. thumbDrawable is assigned only in setThumb.
     */
    private void updateThumbPosition() {

        Rect bounds = getProgressDrawable().getBounds();
        Rect thumbBounds = thumbDrawable.getBounds();
        int delta = bounds.width() * getProgress() / getMax();

        thumbDrawable.setBounds(bounds.left + delta, thumbBounds.top,
                bounds.left + delta + thumbDrawable.getIntrinsicWidth(), thumbBounds.bottom);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 and shifting by -height makes the base class's horizontal drawing fill
        // the vertical view, with progress starting at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        updateThumbPosition();
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with swapped specs and then swapping the result back gives the base class a
        // horizontal layout inside a tall view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top of the view gives max and the bottom gives 0: e.g. max 100, height 400
                // and touch y 100 give 100 - 25 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                Log.i("Progress", "" + getProgress());
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;

            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Every touch is consumed while enabled, including cancel, which leaves the progress where
        // it was.
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs the swapped size handling after each progress change, the same call onTouchEvent
        // makes.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        thumbDrawable = thumb;
    }
}
