/*
 * Row of playback buttons that sends any focus request to its play/pause button, whatever the
 * direction or previous focus.
 */
package ru.cn.player.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class StbPlaybackPanel extends LinearLayout {

    private ImageButton buttonPlayPause;

    public StbPlaybackPanel(Context context) {
        this(context, null);
    }

    public StbPlaybackPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StbPlaybackPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public StbPlaybackPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // requestFocus depends on this lookup, so it only works after inflation has finished.
        buttonPlayPause = (ImageButton) findViewById(R.id.play_pause);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return buttonPlayPause.requestFocus();
    }
}
