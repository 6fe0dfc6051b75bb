/*
 * A linear layout manager that keeps focus from leaving the list to the right of its last item.
 * The other two overrides only delegate to the base class.
 */
package ru.cn.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class LinearLayoutManagerExt extends LinearLayoutManager {
    public LinearLayoutManagerExt(Context context) {
        super(context);
    }

    public LinearLayoutManagerExt(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public LinearLayoutManagerExt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return super.getExtraLayoutSpace(state);
    }

    @Override
    public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.onFocusSearchFailed(focused, direction, recycler, state);
    }

    /**
     * Returning a non-null view here ends the focus search, so focus stays where it is. For
     * example, with 10 items a right press on position 9 keeps focus there, while any other
     * direction or position uses the normal search.
     */
    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        // keep focus on the last item when moving right
        if (getPosition(focused) == getItemCount() - 1 && direction == View.FOCUS_RIGHT)
            return focused;

        return super.onInterceptFocusSearch(focused, direction);
    }
}
