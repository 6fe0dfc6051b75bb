/*
 * Builds one titled row of the collection screen: a horizontal RecyclerView with a title, a
 * progress bar shown while a further page loads, and a divider. The stb_collection_view layout is
 * inflated into the row itself. Focus requests on the row are passed to its first attached item.
 */
package ru.cn.tw.stb.collections;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.cn.tw.R;

public class StbCollectionView extends LinearLayout {
    private RecyclerView collectionRecycler;
    private TextView title;
    private ProgressBar progress;
    private View collectionDivider;

    public StbCollectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StbCollectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.stb_collection_view, this);
        // The framework calls onFinishInflate only after inflating this view from XML. Calling it
        // here binds the child fields when the view is built in code, as CollectionFragment does.
        onFinishInflate();
    }

    public RecyclerView getCollectionRecycler() {
        return collectionRecycler;
    }

    public TextView getTitle() {
        return title;
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        title = (TextView) findViewById(R.id.stb_collection_view_title);
        progress = (ProgressBar) findViewById(R.id.progress_bar);
        collectionRecycler = (RecyclerView) findViewById(R.id.stb_collection_recycler);
        collectionDivider = findViewById(R.id.stb_collection_divider);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        View focused = collectionRecycler.getChildAt(0);
        if (focused != null) {
            return focused.requestFocus();
        } else {
            return collectionRecycler.requestFocus();
        }
    }

    public void setTitle(String value) {
        title.setText(value);
    }

    /**
     * Both the row and its recycler are made visible, whatever visibility the layout gave them.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        collectionRecycler.setVisibility(View.VISIBLE);
    }

    public void showDivider() {
        collectionDivider.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }
}
