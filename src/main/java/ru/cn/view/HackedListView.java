/*
 * ListView that changes only isInTouchMode, and only on the API levels named in its class comment.
 */
package ru.cn.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * On API 19-21, reports touch mode while the list has no focus.
 */
public class HackedListView extends ListView {
    /**
     * Evaluated once when the class loads.
     */
    private static final boolean JELLY_BEAN_FOCUS_HACK = Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT <= 21;

    public HackedListView(Context context) {
        super(context);
    }

    public HackedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HackedListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean isInTouchMode() {
        boolean inTouchMode = super.isInTouchMode();

        // Forces true only when the platform reports non-touch mode and the list is unfocused.
        // Example: API 20, key navigation, focus on another view gives true; with focus on the
        // list, the platform's false is returned.
        if (JELLY_BEAN_FOCUS_HACK && !inTouchMode && !hasFocus()) {
            return true;
        }

        return inTouchMode;
    }
}
