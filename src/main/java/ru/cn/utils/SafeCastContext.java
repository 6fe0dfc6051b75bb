/*
 * Wraps Google Cast framework calls so that any Throwable they raise, Errors included, is logged
 * rather than passed to the caller. Callers get null or false instead of an exception.
 */
package ru.cn.utils;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;

public class SafeCastContext {

    /** return null if something is wrong */
    public static CastContext getSharedContext(Context context) {
        CastContext castContext = null;
        try {
            // Catching Throwable rather than Exception also covers Errors raised while the Cast
            // library initializes.
            castContext = CastContext.getSharedInstance(context);
        } catch (Throwable e) {
            Log.e("SafeCastContext", "Fail to get shared context", e);
        }
        return castContext;
    }

    /** return false if something is wrong */
    public static boolean onDispatchVolumeKeyEventBeforeJellyBean(Context context, KeyEvent event) {
        CastContext castContext = getSharedContext(context);
        // Returns false at once when no context is available. Otherwise the result is what
        // CastContext reports for handling the key event.
        return castContext != null && castContext.onDispatchVolumeKeyEventBeforeJellyBean(event);
    }

    /** always returns null; failures are only logged */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuItemId) {
        MenuItem result = null;
        try {
            // The factory configures the menu item in place.
            CastButtonFactory.setUpMediaRouteButton(context, menu, menuItemId);
        } catch (Throwable e) {
            Log.e("SafeCastContext", "Fail to set up menu item for cast", e);
        }

        return result;
    }

}
