/*
 * Moves a list fragment's selection to the next or previous enabled row and scrolls it to the
 * vertical middle of the view. When the view has no height yet, the move is deferred until the
 * next global layout through one reusable listener that remembers the target position.
 */
package ru.cn.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.ListFragment;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import ru.cn.utils.Utils;

public abstract class CustomListFragment extends ListFragment {
    private DelayFixPosition delayFixPosition = new DelayFixPosition();

    public boolean selectNext() {
        int position = getListView().getSelectedItemPosition();

        // With no selection, the increment below makes row 0 the first candidate.
        if (position == AdapterView.INVALID_POSITION) {
            position = -1;
        }

        position++;

        // Disabled rows are skipped; at the end it returns false without wrapping round.
        while (position <= getListView().getCount() - 1) {
            if (getListView().getAdapter().isEnabled(position)) {
                selectPosition(position);
                return true;
            }

            position++;
        }

        return false;
    }


    public void selectPosition(int position){
        int listHeight = getView().getHeight();

        if (listHeight > 0) {
            int itemHeight = Utils.dpToPx(getActivity(), getItemHeight());
            // Example: 800 px list, 60 dp rows at density 2 (120 px) gives a top offset of 340,
            // centring the row.
            int viewPosition = listHeight / 2 - itemHeight / 2;
            getListView().setSelectionFromTop(position, viewPosition);
        } else {
            // Only one pending position is kept, so a second call before layout replaces the
            // first.
            delayFixPosition.position = position;
            getView().getViewTreeObserver().addOnGlobalLayoutListener(delayFixPosition);
        }
    }

    public boolean selectPrev() {
        int position = getListView().getSelectedItemPosition();

        if (position == AdapterView.INVALID_POSITION) {
            // With no selection, the decrement below makes the last row the first candidate.
            position = getListView().getCount();
        }

        position--;

        while (position >= 0) {
            if (getListView().getAdapter().isEnabled(position)) {
                selectPosition(position);
                return true;
            }

            position--;
        }

        return false;
    }

    /**
     * Row height in dp; selectPosition converts it to pixels for centring.
     */
    protected abstract int getItemHeight();

    private class DelayFixPosition implements ViewTreeObserver.OnGlobalLayoutListener {
        public int position;

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onGlobalLayout() {
            // The fragment's view may already be gone when layout fires; then the listener stays
            // registered and nothing is selected.
            if (getView() != null) {
                ViewTreeObserver observer = getView().getViewTreeObserver();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    observer.removeGlobalOnLayoutListener(this);
                } else {
                    observer.removeOnGlobalLayoutListener(this);
                }

                // The listener is removed first, so if the height is still 0, selectPosition
                // registers it again for the next layout.
                selectPosition(position);
            }
        }
    }
}
