/*
 * Binds the menu rows of a cursor to list views, choosing one of three layouts from each row's
 * item_type column: 0 for group headers, 1 for full items and 2 for folded items. newView inflates
 * the layout and caches its image and title views in a ViewHolder tag, and bindView fills them
 * from the title and image_resource columns.
 */
package ru.cn.tw.stb.categories;

import android.content.Context;
import android.database.Cursor;
import android.support.design.R;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CategoryAdapter extends CursorAdapter {

    private int itemLayout;
    private int groupLayout;
    private int foldedItemLayout;

    public CategoryAdapter(Context context, Cursor c, int itemLayout, int groupLayout, int foldedItemLayout) {
        super(context, c, 0);
        this.itemLayout = itemLayout;
        this.groupLayout = groupLayout;
        this.foldedItemLayout = foldedItemLayout;
    }

    /**
     * Returning false makes the list ask isEnabled for each row, so header rows can be skipped.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();
        String title = cursor.getString(cursor.getColumnIndex("title"));
        int imgResource = cursor.getInt(cursor.getColumnIndex("image_resource"));

        // Layouts without an image view leave this null. A resource of 0 or below hides the image,
        // as on header rows that carry 0.
        if(holder.image != null) {
            if (imgResource > 0) {
                holder.image.setImageResource(imgResource);
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.GONE);
            }
        }

        // Folded rows carry a null title, so their title view keeps its inflated text.
        if(title != null) {
            holder.title.setText(title);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cur = (Cursor) getItem(position);
        return cur.getInt(cur.getColumnIndex("item_type"));
    }

    /**
     * Must cover the item_type values 0 to 2 returned by getItemViewType, which the list uses to
     * recycle views of the same layout.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        // Group headers (item_type 0) are not selectable
        Cursor cur = (Cursor) getItem(position);
        return cur.getInt(cur.getColumnIndex("item_type")) != 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layout = 0;

        int type = cursor.getInt(cursor.getColumnIndex("item_type"));

        switch (type) {
            case 0:
                layout = groupLayout;
                break;
            case 1:
                layout = itemLayout;
                break;
            case 2:
                layout = foldedItemLayout;
                break;
        }

        View view = inflater.inflate(layout, null, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.image = (ImageView) view.findViewById(R.id.image);
        viewHolder.title = (TextView) view.findViewById(R.id.title);
        // bindView reads this tag back, so every view passed to it must come from here.
        view.setTag(viewHolder);

        return view;
    }

    private static class ViewHolder {
        public ImageView image;
        public TextView title;
    }

}
