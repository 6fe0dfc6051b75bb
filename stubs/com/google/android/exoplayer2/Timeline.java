// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2;

/**
 * One window, dynamic (live) or not.
 */
public final class Timeline {
    private final boolean dynamic;

    Timeline(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public int getWindowCount() {
        return 1;
    }

    public Window getWindow(int windowIndex, Window window) {
        window.isDynamic = dynamic;
        return window;
    }

    public static final class Window {
        public boolean isDynamic;
    }
}
