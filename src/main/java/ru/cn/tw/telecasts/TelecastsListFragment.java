/*
 * Shows a paged list of telecasts loaded by a CursorLoader from a content URI, and reports clicks
 * and non-empty loads to a listener. Loading starts in onViewCreated or in setUri. When the user
 * scrolls to the end, a footer appears, and once scrolling stops the loader is restarted with a
 * "more" selection; this repeats until a result's extras report no more data. checkItem marks a
 * telecast as checked, and if the telecast is not yet in the list the request is kept and retried
 * after each load. setHeaderView takes effect only if it is called before onViewCreated.
 */
package ru.cn.tw.telecasts;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.view.CustomListFragment;

public class TelecastsListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private ListView list;
    private ProgressBar progress;
    private TelecastsListAdapter adapter;
    private TelecastsListFragmentListener listener;

    private Uri uri = null;

    private View footerView;
    /**
     * Read from the extras of each loaded cursor; once true, scrolling no longer triggers loads.
     */
    boolean noMoreData = false;

    private View headerView;

    /**
     * The telecast to check. needCheckCurrentTelecast stays true until a load contains this id.
     */
    private long currentTelecastId = -1;
    private boolean needCheckCurrentTelecast = false;

    /**
     * Linear search over the adapter rows. It adds the header count because ListView positions
     * include headers, so adapter row 2 with one header gives 3. It returns -1 when the id is
     * absent or the adapter does not exist yet.
     */
    private int getItemPosition(long telecastId) {
        int numberOfPosition = -1;

        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                long id = ((TelecastItemCursor) adapter.getItem(i)).getTelecastId();
                if (telecastId == id) {

                    numberOfPosition = i + list.getHeaderViewsCount();
                    break;

                }
            }
        }

        return numberOfPosition;
    }

    /**
     * The uri travels in the arguments and is read back in onViewCreated.
     */
    public static TelecastsListFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        TelecastsListFragment fragment = new TelecastsListFragment();
        args.putParcelable("uri", uri);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called before the view exists, the adapter is null, so only the pending flag is set and
     * onLoadFinished applies the check later.
     */
    public void checkItem(long telecastId) {
        currentTelecastId = telecastId;

        int numberOfPosition = getItemPosition(currentTelecastId);

        if (numberOfPosition != -1) {
            needCheckCurrentTelecast = false;
            list.setItemChecked(numberOfPosition, true);
            selectPosition(numberOfPosition);

        } else {
            needCheckCurrentTelecast = true;
        }
    }

    @Override
    protected int getItemHeight() {
        return 64;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shown at the start of each load and hidden again in onLoadFinished.
        progress.setVisibility(View.VISIBLE);

        String selection = null;

        // The paging request is passed through the loader's selection argument as the string
        // "more".
        if (args != null && args.getBoolean("more")) {
            selection = "more";
        }

        return new CursorLoader(getActivity(), uri(), null, selection, null, null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(2131493035, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Subtracting the header count turns a list position into an adapter row.
        TelecastItemCursor cursor = (TelecastItemCursor) adapter.getItem(position - list.getHeaderViewsCount());
        long telecastId = cursor.getTelecastId();

        // Unchecks whatever the list has checked, so the check mark moves only through checkItem.
        list.setItemChecked(list.getCheckedItemPosition(), false);

        if (listener != null) {
            listener.onRecordSelected(telecastId);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Extras may be null, and then noMoreData keeps its earlier value.
        Bundle bundle = cursor.getExtras();

        if (bundle != null) {
            noMoreData = bundle.getBoolean("no_more_data", false);
        }

        progress.setVisibility(View.GONE);

        // Removes the loading footer that was added by the scroll listener.
        if (list.getFooterViewsCount() > 0) {
            list.removeFooterView(footerView);
        }

        // Expects a CursorWrapper around a TelecastItemCursor. The unwrapped cursor goes to the
        // adapter, whose bindView casts it.
        TelecastItemCursor itemCursor = (TelecastItemCursor) ((CursorWrapper) cursor).getWrappedCursor();

        if (itemCursor.getCount() > 0) {
            listener.onRecordsLoaded();
        }

        // The new cursor replaces the adapter's data completely, so after a "more" load the list
        // shows exactly the rows that cursor holds.
        adapter.changeCursor(itemCursor);

        // Retries a checkItem request that arrived before its telecast was loaded.
        if (needCheckCurrentTelecast) {
            int position = getItemPosition(currentTelecastId);

            if (position != -1) {
                needCheckCurrentTelecast = false;
                list.setItemChecked(position, true);
                selectPosition(position);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            uri = args.getParcelable("uri");
        }

        progress = (ProgressBar) view.findViewById(2131296608);
        list = (ListView) view.findViewById(android.R.id.list);

        // Paging happens in two steps. onScroll arms a load when the last row comes into view, and
        // onScrollStateChanged runs it once scrolling comes to rest.
        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
            // -1 until the first scroll state change arrives
            private int mScrollState = -1;
            private boolean needLoadMoreData = false;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Acts only when more rows than the header and footer views are visible, that is,
                // when the list has real content.
                if (visibleItemCount > list.getFooterViewsCount() + list.getHeaderViewsCount()) {
                    // With first 10, visible 5 and total 15, the end is reached (15 >= 15). The
                    // check on mScrollState ignores onScroll calls made before any scroll state
                    // change has arrived.
                    if ((firstVisibleItem+visibleItemCount >= totalItemCount) && !needLoadMoreData && !noMoreData && mScrollState != -1) {
                        needLoadMoreData = true;

                        if (list.getFooterViewsCount() == 0) {
                            list.addFooterView(footerView);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;

                // needLoadMoreData is reset even when a running load causes the restart to be
                // skipped, so the next time the end is reached the load is armed again.
                if (needLoadMoreData && scrollState == SCROLL_STATE_IDLE && !noMoreData) {
                    needLoadMoreData = false;

                    if (!getLoaderManager().hasRunningLoaders()) {
                        Bundle args = new Bundle();
                        args.putBoolean("more", true);

                        if (uri() != null) {
                            getLoaderManager().restartLoader(0, args, TelecastsListFragment.this);
                        }
                    }
                }
            }
        };

        list.setOnScrollListener(listener);

        // The header is added before the adapter is set and is not selectable.
        if (headerView != null) {
            list.addHeaderView(headerView, null, false);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        footerView = inflater.inflate(2131493012, null);

        // The footer is added before setListAdapter so that ListView wraps the adapter in a
        // header/footer adapter. Before API 19, addFooterView could not be called after
        // setAdapter, and the scroll listener adds the footer again later. Removing it right after
        // leaves the list with no visible footer.
        list.addFooterView(footerView);

        adapter = new TelecastsListAdapter(getActivity(), 2131493036);
        setListAdapter(adapter);

        list.removeFooterView(footerView);

        if (uri() != null) {
            // restartLoader rather than initLoader, so each view creation runs a fresh query for
            // the current uri.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setListener(TelecastsListFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Before the fragment is added this only stores the uri, which the view setup then loads. When
     * arguments exist, onViewCreated replaces the value with their "uri" entry. Once the fragment
     * is added, the list is cleared and reloaded.
     */
    public void setUri(Uri uri) {
        this.uri = uri;

        if (isAdded()) {
            adapter.changeCursor(null);
            if (uri() != null) {
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /**
     * Every load decision reads the uri through this method, so a subclass can override it to
     * supply the uri.
     */
    protected Uri uri() {
        return uri;
    }

    /**
     * onRecordsLoaded fires only for non-empty results, and onRecordSelected fires with the
     * telecast id of each clicked row.
     */
    public interface TelecastsListFragmentListener {
        public void onRecordSelected(long telecastId);

        public void onRecordsLoaded();
    }
}
