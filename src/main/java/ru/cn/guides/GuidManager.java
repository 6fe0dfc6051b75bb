/*
 * Shows a one-time, full-screen guide popup for the guide groups not yet marked as seen, and
 * records them as seen when it closes. Init loads the pending groups into the shared static list.
 * If any exist, it builds the popup and shows it later through the root view; otherwise it reports
 * onClosed(false) at once. Dismissing the popup, including through closeGuide, saves each group's
 * version flag, empties the list and reports onClosed(true).
 */
package ru.cn.guides;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class GuidManager {

    private Context context;
    /**
     * Static so closeGuide can reach it without an instance; it holds only the latest popup and is
     * reset to null on dismissal, so a later closeGuide does nothing.
     */
    private static PopupWindow window = null;
    private GuidManagerListener listener;
    private View windowView;
    /**
     * Shared with GuidesFragment, which reads the pages from here; loadGroups fills it and
     * saveGroups empties it, so it holds groups only while a popup is pending or open.
     */
    static List<GuidGroup> groups = new ArrayList<>();

    public void Init(Context context, ViewGroup root, GuidManagerListener listener) {

        this.context = context;
        this.listener = listener;

        loadGroups();

        if (groups.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            windowView = inflater.inflate(R.layout.guides_window, null);

            window = new PopupWindow(windowView, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, true) {
            };

            // A non-null background lets the focusable popup be dismissed by back presses and
            // outside touches.
            window.setBackgroundDrawable(new BitmapDrawable());
            window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    window = null;
                    saveGroups();

                    if (GuidManager.this.listener != null) {
                        GuidManager.this.listener.onClosed(true);
                    }
                }
            });

            // Showing is deferred to the root view's message queue, so it happens after Init
            // returns rather than during the caller's setup.
            root.post(new Runnable() {
                public void run() {
                    window.showAtLocation(windowView, Gravity.CENTER, 0, 0);
                }
            });
        } else if (listener != null) {
            listener.onClosed(false);
        }
    }

    private void loadGroups() {
        groups.clear();

        SharedPreferences prefs = context.getSharedPreferences("GuidManager_groups", Context.MODE_PRIVATE);

        // A group's preference key is its version as text, so version 0 uses key "0", the same key
        // saveGroups writes; the group is built only while that flag is absent or false.
        if (!prefs.getBoolean("0", false)) {
            GuidGroup group = new GuidGroup();
            group.version = 0;

            group.addItem(R.string.ug_air_title, R.string.ug_air_description, R.drawable.ug_air);
            group.addItem(R.string.ug_timeshift_title, R.string.ug_timeshift_description, R.drawable.ug_timeshift);
            group.addItem(R.string.ug_news_title, R.string.ug_news_description, R.drawable.ug_news);
            group.addItem(R.string.ug_top_title, R.string.ug_top_description, R.drawable.ug_top);

            groups.add(group);
        }
    }

    static class GuidGroup {
        int version;
        List<GuidItem> items = new ArrayList<>();

        void addItem(int title, int description, int image) {
            GuidItem item = new GuidItem();
            item.title = title;
            item.description = description;
            item.image = image;

            items.add(item);
        }
    }

    static class GuidItem {
        int title;
        int description;
        int image;
    }

    public interface  GuidManagerListener {
        void onClosed(boolean isVisible);
    }

    void saveGroups() {
        SharedPreferences prefs = context.getSharedPreferences("GuidManager_groups", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        for (GuidGroup group : groups) {
            // Marks every group that was shown so loadGroups skips it next time.
            editor.putBoolean(String.valueOf(group.version), true);
        }

        editor.apply();
        // Clearing here keeps a later Init from seeing groups that are already saved.
        groups.clear();
    }

    static void closeGuide() {
        if (window != null) {
            window.dismiss();
        }
    }
}
