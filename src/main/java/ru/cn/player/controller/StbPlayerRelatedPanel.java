/*
 * Horizontal strip of related telecasts backed by a cursor adapter; clicking an item hands the
 * adapter's cursor for that position to the listener. setRelatedItems swaps the adapter's cursor.
 * A focus request goes to the first laid-out child, and hiding the panel scrolls back to the start
 * so it reopens at the first item.
 */
package ru.cn.player.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import ru.cn.tw.telecasts.CollectionTelecastAdapter;
import ru.cn.view.CursorRecyclerViewAdapter;

public class StbPlayerRelatedPanel extends FrameLayout implements CursorRecyclerViewAdapter.OnItemClickListener {
    private CollectionTelecastAdapter adapter;
    private RecyclerView relatedRecycleView;
    /**
     * Must be set before any item can be clicked, since onItemClick calls it directly.
     */
    private Listener listener = null;

    public StbPlayerRelatedPanel(Context context) {
        this(context, null);
    }

    public StbPlayerRelatedPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public StbPlayerRelatedPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.player_related_panel, this);

        relatedRecycleView = findViewById(R.id.player_related_items);
        // Items run horizontally in normal left-to-right order.
        relatedRecycleView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        adapter = new CollectionTelecastAdapter(context, R.layout.legacy_schedule_item_time);
        relatedRecycleView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
    }

    @TargetApi(21)
    public StbPlayerRelatedPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public View focusSearch(View focused, int direction) {
        // With a single item, keep focus on it instead of moving right
        return relatedRecycleView.getAdapter().getItemCount() != 1
                || direction != FOCUS_RIGHT ? super.focusSearch(focused, direction) : focused;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The listener gets the cursor the adapter returns for the clicked position.
        Cursor cursor = adapter.getItem(position);
        listener.onItemSelected(cursor);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // getChildAt(0) is the first laid-out child, which is the first visible item rather than
        // always position 0. When nothing is laid out yet, the RecyclerView itself takes focus.
        View first = relatedRecycleView.getChildAt(0);
        return first != null ? first.requestFocus() : relatedRecycleView.requestFocus();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    public void setRelatedItems(Cursor cursor) {
        adapter.changeCursor(cursor);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only GONE resets the scroll, so the strip reopens at its first item; other visibility
        // changes keep the position.
        if (visibility == GONE)
            relatedRecycleView.scrollToPosition(0);
    }

    public interface Listener {

        void onItemSelected(Cursor cursor);
    }

}
