/*
 * Tells a tap from a press-and-hold: holding for 600 ms starts calling onSeeking every 300 ms
 * until release, and a release before that calls onClick. Subclasses override both hooks, and the
 * listener sets the view's pressed state itself.
 */
package ru.cn.player.controller;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

class SmartSeekerTouchListener implements View.OnTouchListener {
    private Handler handler;
    private boolean isSeeking;
    private Runnable mAction = new Runnable() {
        @Override
        public void run() {
            isSeeking = true;
            onSeeking();

            if (handler != null) {
                // Repeats until the up or cancel handler clears the handler and removes this
                // callback.
                handler.postDelayed(this, 300);
            }
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);

                // A repeated down during one press does not start a second timer.
                if (handler == null) {
                    handler = new Handler();
                    handler.postDelayed(mAction, 600);
                }

                break;
            case MotionEvent.ACTION_UP:
                view.setPressed(false);

                // A tap counts only if seeking never started during this press.
                if (!isSeeking) {
                    onClick();
                }

                isSeeking = false;

                if (handler != null) {
                    handler.removeCallbacks(mAction);
                    handler = null;
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                isSeeking = false;

                if (handler != null) {
                    handler.removeCallbacks(mAction);
                    handler = null;
                }
        }

        // Every event is consumed, so the view's own click handling never runs and onClick
        // replaces it.
        return true;
    }

    protected void onSeeking() { }

    protected void onClick() { }
}
