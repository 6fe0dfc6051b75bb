/*
 * Shows what is airing now on each channel as a paged list. onViewCreated starts the channel
 * loader, whose result fills channelsIds with scheduled channels, favourites first. That result
 * then starts the telecast loader for the first loadedItemsCount ids. Scrolling to the end grows
 * that count by 20 and reloads telecasts, with the last row swapped for a loading placeholder
 * through the adapter's loadedItems list. While resumed, a handler task re-binds visible rows
 * every minute so their progress bars advance; when the adapter reports a finished telecast, the
 * next tick reloads telecasts instead.
 */
package ru.cn.tw.rubric;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tw.R;
import ru.cn.view.CursorRecyclerViewAdapter;

public class LiveNowFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LiveNowRecyclerAdapter liveNowRecyclerAdapter;
    private View errorView;
    private ProgressBar progressBar;

    private final int CHANNELS_LOADER = 0;
    private final int CURRENT_TELECASTS_LOADER = 1;

    /**
     * Visible range saved before a telecast reload; after the load the list scrolls back to
     * lastVisibleBeforeLoad when firstVisibleBeforeLoad is above 0.
     */
    private int firstVisibleBeforeLoad;
    private int lastVisibleBeforeLoad;
    /**
     * Set by the adapter when a row's progress reaches its maximum; read by updateProgress and
     * cleared after each telecast load.
     */
    private boolean needReloadTelecasts;
    /**
     * How many channels, counted from the start of channelsIds, telecasts are requested for; it
     * grows in steps of 20 and is reset to the row count of each telecast result.
     */
    private int loadedItemsCount = 20;
    /**
     * channelsIds is every scheduled channel in display order; loadedChannels holds the ids
     * matched by the last telecast result, with "LOADING" as a marker the adapter turns into a
     * placeholder row.
     */
    private List<String> channelsIds = new ArrayList<>();
    private List<String> loadedChannels = new ArrayList<>();
    private LiveTelecastListener liveTelecastListener;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.live_now_rubric_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (recyclerView != null) {
            // Dropping the child views on resume makes the list rebuild its rows, then the minute
            // timer restarts.
            recyclerView.removeAllViews();
        }
        startUpdateProgressTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopUpdateProgressTask();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.live_now_rubric_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        liveNowRecyclerAdapter = new LiveNowRecyclerAdapter(getActivity(), R.layout.live_now_telecast_item);
        recyclerView.setAdapter(liveNowRecyclerAdapter);
        recyclerView.setLayoutManager(layoutManager);
        final HorizontalDividerItemDecoration horizontalDividerItemDecoration = new HorizontalDividerItemDecoration.Builder(getActivity()).drawable(R.drawable.live_tv_rubric_divider).build();
        recyclerView.addItemDecoration(horizontalDividerItemDecoration);
        liveNowRecyclerAdapter.setOnItemClickListener(new CursorRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The row's channel_id is read from the adapter's cursor and passed to the
                // listener, which must be set before any click.
                Cursor cursor = liveNowRecyclerAdapter.getItem(position);
                long channelId = cursor.getLong(cursor.getColumnIndex("channel_id"));
                liveTelecastListener.onClick(10, channelId);
            }
        });
        liveNowRecyclerAdapter.setReloadListener(new LiveNowRecyclerAdapter.ReloadListener() {
            @Override
            public void needReload() {
                needReloadTelecasts = true;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Paging is checked only once scrolling stops; while moving, the adapter is told
                // so, and finished telecasts don't request reloads.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    liveNowRecyclerAdapter.setScrolling(false);
                    // Fires when the last visible position is at least loadedItemsCount - 1 and
                    // channels remain; with 20 loaded, position 19 triggers and 18 does not. With
                    // 45 channels the count goes 20, 40, 45.
                    if (layoutManager.findLastVisibleItemPosition() + 1 > loadedItemsCount - 1 && loadedItemsCount < channelsIds.size()) {
                        loadedItemsCount += 20;
                        if (loadedItemsCount > channelsIds.size()) {
                            loadedItemsCount = channelsIds.size();
                        }
                        // The last loaded entry becomes "LOADING" so the adapter shows the spinner
                        // row there until the new result replaces loadedChannels.
                        loadedChannels.set(loadedChannels.size() - 1, "LOADING");
                        liveNowRecyclerAdapter.setLoadedItems(loadedChannels);
                        liveNowRecyclerAdapter.notifyItemChanged(loadedChannels.size());
                        getLoaderManager().restartLoader(CURRENT_TELECASTS_LOADER, null, LiveNowFragment.this);
                        firstVisibleBeforeLoad = layoutManager.findFirstVisibleItemPosition();
                        lastVisibleBeforeLoad = layoutManager.findLastVisibleItemPosition();
                    }
                } else {
                    liveNowRecyclerAdapter.setScrolling(true);
                }
            }

        });

        errorView = view.findViewById(R.id.loading_error_view);
        Button tryAgain = (Button) errorView.findViewById(R.id.try_again);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides the error view and runs the channel loader again, which in turn
                // starts a fresh telecast load.
                progressBar.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);

                getLoaderManager().restartLoader(CHANNELS_LOADER, null, LiveNowFragment.this);
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.telecasts_list_progress);
        getLoaderManager().restartLoader(CHANNELS_LOADER, null, this);
    }

    /**
     * Every minute, it either reloads telecasts when a finished one was reported, or re-binds the
     * completely visible rows so their progress is recomputed and schedules itself again. On the
     * reload branch it does not reschedule; onLoadFinished does that once the new telecasts
     * arrive, if the fragment is resumed.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (needReloadTelecasts) {
                reloadTelecasts();
            } else {
                firstVisibleBeforeLoad = layoutManager.findFirstCompletelyVisibleItemPosition();
                lastVisibleBeforeLoad = layoutManager.findLastCompletelyVisibleItemPosition();
                if(liveNowRecyclerAdapter!=null) {
                    for (int i = firstVisibleBeforeLoad; i <= lastVisibleBeforeLoad; i++) {
                        liveNowRecyclerAdapter.notifyItemChanged(i);
                    }
                }

                startUpdateProgressTask();
            }
        }
    };

    private void startUpdateProgressTask() {
        // Removing first keeps at most one pending run, however often this is called.
        handler.removeCallbacks(updateProgress);
        handler.postDelayed(updateProgress, 60000);
    }

    private void stopUpdateProgressTask() {
        handler.removeCallbacks(updateProgress);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        switch (id) {
            case CHANNELS_LOADER:
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("content");
                builder.authority("ru.cn.api.tw");
                builder.appendPath("channels");
                Uri channelsUri = builder.build();

                loader = new CursorLoader(getActivity(), channelsUri, null, null, null, null);
                break;
            case CURRENT_TELECASTS_LOADER:
                Uri currentTelecastsUri = TvContentProviderContract.currentTelecasts();
                // The first min(channel count, loadedItemsCount) ids go as selection arguments
                // with no selection string, e.g. 20 ids when 45 channels are known.
                int itemCount = Math.min(channelsIds.size(), loadedItemsCount);
                String[] array = new String[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    array[i] = channelsIds.get(i);
                }
                loader = new CursorLoader(getActivity(), currentTelecastsUri, null, null, array, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        // Both branches walk the cursor from its first row.
        cursor.moveToFirst();
        switch (id) {
            case CHANNELS_LOADER:
                Bundle bundle = cursor.getExtras();
                // A string under "error" in the cursor extras marks a failed channel load; the
                // error view replaces the progress bar and no telecast load starts.
                if (bundle != null && bundle.getString("error") != null) {
                    errorView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    int j = 0;
                    channelsIds.clear();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        // Only channels with has_schedule 1 are kept. Favourites are inserted at
                        // j, which counts favourites seen so far, so they keep their order ahead
                        // of all others; e.g. A, fav B, C, fav D gives B, D, A, C.
                        if (cursor.getInt(cursor.getColumnIndex("has_schedule")) == 1) {
                            String channelId = String.valueOf(cursor.getLong(cursor.getColumnIndex("cn_id")));
                            if (cursor.getInt(cursor.getColumnIndex("favourite")) == 1) {
                                channelsIds.add(j, channelId);
                                j++;
                            } else {
                                channelsIds.add(channelId);
                            }
                        }
                        cursor.moveToNext();
                    }

                    getLoaderManager().restartLoader(CURRENT_TELECASTS_LOADER, null, this);
                }
                break;
            case CURRENT_TELECASTS_LOADER:
                boolean needReload = false;
                loadedChannels.clear();
                // The loaded count follows what the provider returned, which can be fewer rows
                // than ids requested.
                if (loadedItemsCount != cursor.getCount()) {
                    loadedItemsCount = cursor.getCount();
                }
                for (int i = 0; i != loadedItemsCount; i++) {
                    // Rows are expected in the same order as channelsIds; an id whose row doesn't
                    // match is dropped from channelsIds and another telecast load is started.
                    if (!channelsIds.get(i).equals(String.valueOf(cursor.getLong(cursor.getColumnIndex("channel_id"))))) {
                        channelsIds.remove(i);
                        needReload = true;
                    } else {
                        loadedChannels.add(channelsIds.get(i));
                    }
                    cursor.moveToNext();
                }
                if (needReload) {
                    reloadTelecasts();
                }
                liveNowRecyclerAdapter.setLoadedItems(loadedChannels);
                progressBar.setVisibility(View.GONE);
                liveNowRecyclerAdapter.changeCursor(cursor);
                // Posted so the scroll happens after the new cursor has been handed to the list.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (firstVisibleBeforeLoad > 0) {
                            recyclerView.scrollToPosition(lastVisibleBeforeLoad);
                        }
                    }
                });
                // The new data clears any pending reload request, and the minute timer restarts
                // only if the fragment is resumed.
                needReloadTelecasts = false;
                if (isResumed()) {
                    startUpdateProgressTask();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void reloadTelecasts() {
        getLoaderManager().restartLoader(CURRENT_TELECASTS_LOADER, null, LiveNowFragment.this);
    }

    public void setLiveTelecastListener(LiveTelecastListener liveTelecastListener) {
        this.liveTelecastListener = liveTelecastListener;
    }

    public interface LiveTelecastListener {
        void onClick(long category, long channelId);
    }
}
