// Small working replacement for the flexible-divider library's horizontal divider (the library is
// not served here): it draws the given drawable between the rows of a vertical RecyclerView, with
// no divider after the last row. Only the members the app calls.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    private HorizontalDividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    private boolean isLast(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        return position == RecyclerView.NO_POSITION || position == parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, isLast(view, parent) ? 0 : divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }

    public static class Builder {
        private final Context context;
        private Drawable divider;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder drawable(int drawableRes) {
            divider = ContextCompat.getDrawable(context, drawableRes);
            return this;
        }

        /**
         * Without a drawable() call the divider stays null here; the library instead falls back to
         * the theme's list divider.
         */
        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(divider);
        }
    }
}
