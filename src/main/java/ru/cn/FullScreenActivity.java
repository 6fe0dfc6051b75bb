/*
 * Switches an AppCompat activity between windowed and full-screen display. It toggles the window's
 * FLAG_FULLSCREEN attribute, hides or shows the action bar, and sets the decor view's system UI
 * flags. The window flag is the single source of state: isFullScreen reads it, and both the
 * visibility listener and the delayed runnable check it before acting. In full-screen mode a
 * listener watches for the system bars reappearing and dims them back to low profile three seconds
 * later. decorView is assigned in onCreate, so fullScreen and enableImmersive must not be called
 * before onCreate has run.
 */
package ru.cn;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

abstract public class FullScreenActivity extends AppCompatActivity {
    private View decorView;
    /**
     * Re-applies low-profile (dimmed) system bars only if the window is still full screen when it
     * fires, so a switch back to windowed mode during the delay is not undone.
     */
    private Runnable dvHideRunnable = new Runnable() {
        @Override
        public void run() {
            if(isFullScreen()) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    };

    private View.OnSystemUiVisibilityChangeListener dvOnSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int flags) {
            // A flags value of 0 means all system UI is visible again, for example after the user
            // touched the screen, and only then is the three-second re-dim scheduled; a new
            // Handler is made on each call, so it posts to the looper of the thread delivering
            // this callback.
            if(flags == 0) {
                if(isFullScreen()) {
                    new Handler().postDelayed(dvHideRunnable, 3000);
                }
            }
        }
    };

    public void enableImmersive(boolean enable) {
        int flags;
        // Immersive flags are added only while the window is full screen; enableImmersive(true) in
        // windowed mode falls through to the clearing branch instead. Current flags are read first
        // so unrelated bits survive in both branches.
        if(enable && isFullScreen()) {
            flags = decorView.getSystemUiVisibility();
            // IMMERSIVE is guarded for API 19 and the layout and fullscreen flags for API 16,
            // while HIDE_NAVIGATION is added on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags = flags | View.SYSTEM_UI_FLAG_IMMERSIVE;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                flags = flags |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            flags = flags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            decorView.setSystemUiVisibility(flags);
        }
        else {
            flags = decorView.getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags = flags & ~View.SYSTEM_UI_FLAG_IMMERSIVE;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                flags = flags & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION &
                        ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN &
                        ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            flags = flags & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            decorView.setSystemUiVisibility(flags);
        }
    }

    public void fullScreen(boolean enable) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        ActionBar actionBar = getSupportActionBar();

        if(enable) {
            if(actionBar != null)
                actionBar.hide();

            // This is the bit isFullScreen reads, but it only reaches the window when the
            // attributes are written back at the end of the method.
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // Replaces all system UI flags with low profile, which also drops any immersive bits
            // set earlier by enableImmersive.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            decorView.setOnSystemUiVisibilityChangeListener(dvOnSystemUiVisibilityChangeListener);
            Log.i("FullScreenActivity", "Fullscreen mode");
        }
        else {
            if(actionBar != null)
                actionBar.show();

            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // Without the listener no delayed re-dim can be scheduled while windowed.
            decorView.setOnSystemUiVisibilityChangeListener(null);
            Log.i("FullScreenActivity", "Window mode");
        }

        getWindow().setAttributes(attrs);
    }

    public boolean isFullScreen() {
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.decorView = getWindow().getDecorView();
    }

    @Override
    protected void onResume() {
        if(isFullScreen()) {
            getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        super.onResume();
    }

    /**
     *
     * @return true if set state fullscreen
     */
    public final boolean toggleFullScreen() {
        // Toggles from the current window flag, then reads the flag again so the return value
        // reflects the state actually applied.
        fullScreen(!isFullScreen());
        return isFullScreen();
    }
}
