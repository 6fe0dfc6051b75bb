/*
 * Shows the settings cursor as a list with three row kinds chosen by the item_type column: 0 for a
 * group header, 1 for an enabled item, 2 for a disabled item, each inflated from its own layout
 * passed to the constructor. Only kind 1 rows are enabled, so headers and grayed rows ignore taps.
 * Each new view keeps a holder with its title view, and binding only copies the title column into
 * it.
 */
package ru.cn.tw.stb.settings;

import android.content.Context;
import android.database.Cursor;
import android.support.design.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class SettingsAdapter extends CursorAdapter {
    private final int itemEnabledLayout;
    private final int itemDisableLayout;
    private final int groupLayout;

    public SettingsAdapter(Context context, Cursor c, int itemEnabledLayout, int itemDisableLayout, int groupLayout) {
        super(context, c, 0);
        this.itemEnabledLayout = itemEnabledLayout;
        this.itemDisableLayout = itemDisableLayout;
        this.groupLayout = groupLayout;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row instead of treating every row as
        // clickable.
        return false;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // A layout without an R.id.title view leaves title null and is skipped.
        if (viewHolder.title != null) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            viewHolder.title.setText(title);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item_type value 0, 1 or 2 doubles as the view type, so recycled views are reused
        // only for rows of the same kind.
        Cursor cursor = (Cursor) this.getItem(position);
        return cursor.getInt(cursor.getColumnIndex("item_type"));
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed every item_type value in use, which runs from 0 to 2.
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = null;
        // 0 - group header, 1 - enabled item, 2 - disabled item
        switch (cursor.getInt(cursor.getColumnIndex("item_type"))) {
            case 0:
                view = inflater.inflate(this.groupLayout, parent, false);
                break;
            case 1:
                view = inflater.inflate(itemEnabledLayout, parent, false);
                break;
            case 2:
                // Any other item_type leaves view null, and no holder is attached.
                view = inflater.inflate(this.itemDisableLayout, parent, false);
        }

        if (view != null) {
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        }

        return view;
    }

    private static final class ViewHolder {
        public TextView title;
    }
}
