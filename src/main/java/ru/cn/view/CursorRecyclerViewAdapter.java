/*
 * Backs a RecyclerView with a database Cursor whose rows carry an _id column, which is used for
 * item ids. The adapter observes the current cursor. When the data changes or is invalidated, the
 * observer flips mDataValid and asks the view to rebind, and while the data is invalid the item
 * count is 0. swapCursor replaces the cursor and hands back the old one still open, while
 * changeCursor closes it. Subclasses bind each row from the cursor already moved to its position.
 */
package ru.cn.view;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    private Cursor mCursor;
    private boolean mDataValid;
    private int mRowIdColumn;
    private OnItemClickListener mItemListener;
    private DataSetObserver mDataSetObserver;

    public CursorRecyclerViewAdapter(Cursor cursor) {
        this(cursor, true);
    }

    /**
     * The second argument sets whether item ids are stable. A null cursor starts the adapter empty
     * and invalid. A missing _id column gives -1 here instead of throwing, unlike swapCursor.
     */
    public CursorRecyclerViewAdapter(Cursor cursor, boolean autoRequery) {
        mCursor = cursor;
        mDataValid = cursor != null;
        mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : -1;
        setHasStableIds(autoRequery);
        mDataSetObserver = new NotifyingDataSetObserver();

        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Returns the adapter's own cursor moved to the row, so values must be read before anything
     * moves it again. Returns null when the data is invalid or the position is out of range.
     */
    public Cursor getItem(int position) {
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor;
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        if (mDataValid && mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            // Reads the _id column; stable ids depend on this value.
            return mCursor.getLong(mRowIdColumn);
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public void onBindViewHolder(final VH vh, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        onBindViewHolder(vh, mCursor);
        // The listener is replaced on each bind. The position is looked up at click time, so it
        // follows later moves, and it can be RecyclerView.NO_POSITION while the item is being
        // removed.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mItemListener != null) {
                    mItemListener.onItemClick(view, vh.getAdapterPosition());
                }
            }

        });
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemListener = listener;
    }

    /**
     * Passing the current cursor does nothing and returns null. A new non-null cursor must have an
     * _id column or getColumnIndexOrThrow throws. The caller owns the returned cursor and must
     * close it.
     */
    public Cursor swapCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null && mDataSetObserver != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }

        mCursor = cursor;
        if (mCursor != null) {
            if (mDataSetObserver != null) {
                mCursor.registerDataSetObserver(mDataSetObserver);
            }
            mRowIdColumn = cursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            notifyDataSetChanged();
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
