/*
 * Shows search results for a content URI passed in the arguments, loading a cursor through the
 * loader manager and displaying it with SearchResultAdapter. onViewCreated has to run before
 * loading: it reads the URI, finds the views, adds header and footer, builds the adapter and
 * restarts loader 0. onLoadFinished unwraps the loaded cursor, records the no_more_data flag from
 * its extras and hands the inner cursor to the adapter. Clicks on telecast and channel rows are
 * logged and passed to the listener set through setListener. A scroll listener reveals the footer
 * at the end of the list unless no_more_data was set.
 */
package ru.cn.tw.search;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import ru.cn.statistics.AnalyticsManager;

public class SearchResultListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private Uri uri;
	private ProgressBar progress;
	private ListView list;
	private SearchResultAdapter adapter;
	private View headerView;
	private View footerView;
	private View emptyView;
	private boolean noMoreData = false;
	/**
	 * May be null; clicks are then ignored after the default handling.
	 */
	SearchResultListFragmentListener listener;

	public interface SearchResultListFragmentListener {
		void onChannelSelected(long channelId, String channelTitle);

		void onRecordSelected(long telecastId);
	}

	public static SearchResultListFragment newInstance(Uri contentUri) {
		Bundle arguments = new Bundle();
		SearchResultListFragment fragment = new SearchResultListFragment();
		// Read back under the same key in onViewCreated.
		arguments.putParcelable("uri", contentUri);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {

		Uri baseUri = uri;

		String selection = null;
		// A "more" flag in the loader arguments becomes the selection string; the restartLoader
		// call in this class passes no arguments, so the selection is null there.
		if (arguments != null && arguments.getBoolean("more")) {
			selection = "more";
		}

		// uri is filled in onViewCreated, which restarts the loader only after setting it.
		return new CursorLoader(getActivity(), baseUri, null, selection, null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(2131493028, null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		if (listener == null) {
			return;
		}

		Cursor cursor = (Cursor) adapter.getItem(position);

		// Type 1 rows carry telecastId and type 2 rows cn_id, the same columns getItemViewType
		// tests; header rows fall through and do nothing.
		if (adapter.getItemViewType(position) == 1) {
			long telecastId = cursor.getLong(cursor.getColumnIndex("telecastId"));
			AnalyticsManager.view_search("archive");
			listener.onRecordSelected(telecastId);
		} else if (adapter.getItemViewType(position) == 2) {
			long channelId = cursor.getLong(cursor.getColumnIndex("cn_id"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			AnalyticsManager.view_search("channel");
			listener.onChannelSelected(channelId, title);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The loader's cursor is taken to be a CursorWrapper: extras are read from the wrapper,
		// while the adapter gets the wrapped cursor.
		CursorWrapper wrapper = (CursorWrapper) data;
		Cursor cursor = wrapper.getWrappedCursor();

		Bundle extras = data.getExtras();
		if (extras != null) {
			noMoreData = extras.getBoolean("no_more_data", false);
		}

		// The empty view is only ever made visible here, never hidden again.
		if (cursor.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		}

		// changeCursor closes the cursor it replaces.
		adapter.changeCursor(cursor);

		progress.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		uri = getArguments().getParcelable("uri");

		progress = (ProgressBar) view.findViewById(2131296608);

		list = (ListView) view.findViewById(android.R.id.list);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			// needLoadMoreData latches once true, so the footer is revealed a single time;
			// mScrollState stays -1 until the first scroll-state change, so the onScroll calls
			// from the first layout cannot trigger it.
			private boolean needLoadMoreData = false;
			private int mScrollState = -1;

			// Shows the footer once the user has scrolled to the end of a non-empty list
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// totalItemCount includes header and footer, so more visible items than headers
				// plus footers means real rows are on screen; e.g. 10 rows plus a footer give 11,
				// and first 6 with 5 visible reaches 11.
				if (visibleItemCount > list.getFooterViewsCount() + list.getHeaderViewsCount() &&
						firstVisibleItem + visibleItemCount >= totalItemCount && !needLoadMoreData &&
						!noMoreData && mScrollState != -1) {
					needLoadMoreData = true;

					footerView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
			}
		});

		emptyView = view.findViewById(2131296420);

		if (headerView != null) {
			// Added as not selectable, so clicks on it do nothing.
			list.addHeaderView(headerView, null, false);
		}

		// Added to the list hidden; the scroll listener shows it.
		footerView = LayoutInflater.from(getActivity()).inflate(2131493012, null);
		footerView.setVisibility(View.GONE);
		list.addFooterView(footerView);

		adapter = new SearchResultAdapter(getActivity(), 2131493036, 2131493006, 2131493027);
		setListAdapter(adapter);

		// restartLoader drops any earlier loader with id 0, so each new view runs a fresh query.
		getLoaderManager().restartLoader(0, null, this);
	}

	public void setListener(SearchResultListFragmentListener listener) {
		this.listener = listener;
	}
}
