/*
 * Keeps at most one delayed timeout action pending; starting a new timer cancels the previous one.
 */
package ru.cn.player;

import android.os.Handler;

class PlayerTimeoutHandler {
    private final Handler timeoutHandler;
    private Runnable timeoutRunnable;

    public PlayerTimeoutHandler() {
        // The no-argument Handler binds to the creating thread's Looper, so construct this on such
        // a thread.
        timeoutHandler = new Handler();
    }

    public void startTimer(Runnable timeoutAction, int delay) {
        if (timeoutRunnable != null) {
            reset();
        }
        timeoutRunnable = timeoutAction;
        timeoutHandler.postDelayed(timeoutAction, delay);
    }

    public void reset() {
        // Does nothing when no timer is pending.
        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }
}
