/*
 * Shows the channel list through a CursorLoader on the channels URI, with a selection string
 * picked by viewMode, and passes taps to a ChannelsFragmentListener. onLoadFinished either shows
 * the error layout (on TV it reloads instead) or fills the per-channel title and schedule maps,
 * swaps the cursor into the adapter and re-marks the current channel. currentChannelCnId is shared
 * state: setCurrentChannel marks its row, and switchToNextChannel and switchToPrevChannel step
 * through the adapter's cursor from it. Off TV, a banner container is added as a list header.
 */
package ru.cn.tw.channels;

import android.app.Activity;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.R;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ru.cn.ad.AdMobManager;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.statistics.TimeMeasure;
import ru.cn.statistics.TrackingApi;
import ru.cn.utils.Utils;
import ru.cn.view.CustomListFragment;

public class ChannelsFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private ChannelsAdapter adapter;
    private ProgressBar progressBar;
    private View listErrorLayout;
    private ChannelsFragmentListener channelFragmentListener = null;
    /**
     * A value of 0 loads all channels, and 1 to 4 pick a selection string in onCreateLoader;
     * setViewMode restarts the loader when the value changes.
     */
    private int viewMode = 0;
    private AdView adView;
    private FrameLayout adViewWrapper;
    private TextView emtyFavouriteText;
    /**
     * Both maps are filled per channel id on each successful load and are not cleared by this
     * class, so entries from earlier loads remain.
     */
    private LongSparseArray<Boolean> hasScheduleMap = new LongSparseArray<>();
    private LongSparseArray<String> channelTitlesMap = new LongSparseArray<>();
    /**
     * 0 means no current channel, and onLoadFinished re-marks the row only when this value is
     * positive.
     */
    private long currentChannelCnId = 0;
    private int clickedPositon;
    /**
     * Started in onCreate and set to null after the first successful load is reported, so only
     * that first load and display is measured.
     */
    private TimeMeasure timeMeasure;
    /**
     * Whether the current channel's row is shown as checked on non-TV devices.
     */
    private boolean checkCurrentChannel = false;

    /**
     * Scans linearly from the first row. It returns true with the cursor left on the matching row,
     * or false with the cursor after the last row.
     */
    private boolean moveToCurrentChannel(ChannelCursor cursor, long channelCnId){
        cursor.moveToFirst();
        boolean result = false;
        while (!cursor.isAfterLast()) {
            if(channelCnId == cursor.getCnId()) {
                result = true;
                break;
            }
            cursor.moveToNext();
        }
        return result;
    }

    /**
     * Stores the flag and applies it to the current channel's row. The item at the first position
     * after the headers is the adapter's cursor itself, so it is rewound and scanned; list
     * positions are cursor positions plus the header count.
     */
    public void checkCurrentChannel(boolean checkCurrentChannel){
        this.checkCurrentChannel = checkCurrentChannel;
        if (adapter.getCount() > 0) {
            int headerOffset = getListView().getHeaderViewsCount();
            ChannelCursor cursor = (ChannelCursor)getListView().getItemAtPosition(headerOffset);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                int pos = cursor.getPosition() + headerOffset;
                if (currentChannelCnId == cursor.getCnId()) {
                    getListView().setItemChecked(pos, this.checkCurrentChannel);
                    break;
                }
                cursor.moveToNext();
            }
        }
    }

    public String getChannelTitle(long channelId) {
        return channelTitlesMap.get(channelId);
    }

    public int getClickedPosition() {
        return clickedPositon;
    }

    public long getCurrentChannel() {
        return currentChannelCnId;
    }

    @Override
    protected int getItemHeight() {
        return 64;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ChannelsAdapter(getActivity());

        timeMeasure = new TimeMeasure();
        timeMeasure.measureStart("channels");

        // Restarting loader 0 runs a fresh query with the current viewMode; onLoadFinished acts
        // only on id 0.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Uri listUri = TvContentProviderContract.channels();
        String selection = null;

        getActivity().setProgressBarIndeterminate(true);

        // Modes outside 1 to 4 leave selection null and load every channel. The strings are passed
        // to the provider as the selection argument.
        switch (viewMode) {
            case 1:
                selection = "favourite";
                break;
            case 2:
                selection = "porno";
                break;
            case 3:
                selection = "hd";
                break;
            case 4:
                selection = "intersections";
                break;
        }

        return new CursorLoader(getActivity(), listUri, null, selection, null, null) {
            @Override
            public void onContentChanged() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.setProgressBarIndeterminateVisibility(true);
                }

                super.onContentChanged();
            }

            @Override
            protected Cursor onLoadInBackground() {
                Cursor c = super.onLoadInBackground();

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.setProgressBarIndeterminateVisibility(false);
                            }
                        }
                    });
                }

                return c;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // TV uses its own layout and leaves adViewWrapper null. Other devices also inflate the
        // banner container, choosing a tablet or phone version.
        if (Utils.isTV()) {
            view = inflater.inflate(2131492967, null);
        } else {
            view = inflater.inflate(2131493004, null);

            if (Utils.isTablet(getContext()))
                adViewWrapper = (FrameLayout) inflater.inflate(2131492893, null);
            else
                adViewWrapper = (FrameLayout) inflater.inflate(2131492892, null);

        }

        View repeatButton = view.findViewById(R.id.button_repeat);
        repeatButton.setOnClickListener(repeatListener);
        listErrorLayout = view.findViewById(R.id.list_error_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emtyFavouriteText = (TextView) view.findViewById(R.id.empty_favorites_text);
        return view;
    }

    /**
     * Restarts loader 0. onLoadFinished also calls this on TV when the cursor reports an error, in
     * place of showing the error layout.
     */
    public void reloadChannels() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adView != null) {
            adView.destroy();
        }

    }

    /**
     * The position includes header rows, and the item is the adapter's cursor moved to that row.
     * The row is unchecked at once, and the listener receives the id, the denied flag and the
     * getAllowedTill value as the category.
     */
    @Override
    public void onListItemClick(ListView list, View view, int position,
            long id) {

        clickedPositon = position;
        ChannelCursor cursor = (ChannelCursor) list.getItemAtPosition(position);
        long cnId = cursor.getCnId();
        boolean denied = (cursor.getIsDenied() == 1) ? true : false;
        int category = cursor.getAllowedTill();

        getListView().setItemChecked(position, false);

        if (channelFragmentListener != null) {
            channelFragmentListener.onChannelSelected(cnId, denied, category);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader delivers a CursorWrapper around a ChannelCursor, and it is the unwrapped
        // cursor that the adapter receives.
        ChannelCursor channelCursor =
                (ChannelCursor) ((CursorWrapper) cursor).getWrappedCursor();


        switch (loader.getId()) {
            case 0:
                progressBar.setVisibility(View.GONE);
                Bundle extras = channelCursor.getExtras();

                // A non-null "error" string in the cursor extras marks a failed load.
                if (extras != null && extras.getString("error") != null) {
                    if(Utils.isTV()){
                        reloadChannels();
                    }else {
                        listErrorLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    listErrorLayout.setVisibility(View.GONE);
                    channelCursor.moveToFirst();
                    // Walks every row to record each channel's schedule flag and title before the
                    // cursor goes to the adapter, which is left to rewind it as it binds.
                    while (!channelCursor.isAfterLast()) {
                        long cnId = channelCursor.getCnId();
                        boolean hasSchedule = 1 == channelCursor.getHasSchedule();
                        hasScheduleMap.put(cnId, hasSchedule);

                        String title = channelCursor.getTitle();
                        channelTitlesMap.put(cnId, title);
                        channelCursor.moveToNext();
                    }
                    // changeCursor also closes the cursor the adapter held before.
                    adapter.changeCursor(channelCursor);

                    // Row positions may differ in the new cursor, so the current channel's row is
                    // found and marked again.
                    if (currentChannelCnId > 0) {
                        setCurrentChannel(currentChannelCnId);
                    }

                    // view mode 1 shows favourites only
                    if (1 == viewMode && adapter.getCount() == 0) {
                        emtyFavouriteText.setVisibility(View.VISIBLE);
                    } else {
                        emtyFavouriteText.setVisibility(View.GONE);
                    }

                    // Nulling timeMeasure after reporting keeps later reloads from being measured.
                    if (timeMeasure != null) {
                        timeMeasure.measureEnd();
                        TrackingApi.Helper.timeMeasure(getContext(), TrackingApi.TypeOfMeasure.CHANNELS_LIST_LOAD_AND_DISPLAYING, timeMeasure);
                        timeMeasure = null;
                    }

                }


                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    /**
     * Resumes an existing banner, or tries to create one when none exists yet.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        } else {
            showAdvBanner();
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is cleared before adding the header because ListView before API 19 throws
        // when a header is added after an adapter is set. The header-count check keeps the
        // container from being added twice to the same list.
        setListAdapter(null);

        if (!Utils.isTV())
            if (getListView().getHeaderViewsCount() == 0)
                getListView().addHeaderView(adViewWrapper);

        setListAdapter(adapter);
    }

    /**
     * Retry does not restart the loader. It notifies observers of the channels URI, which makes
     * the active CursorLoader query again through onContentChanged.
     */
    private View.OnClickListener repeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            progressBar.setVisibility(View.VISIBLE);
            listErrorLayout.setVisibility(View.GONE);
            Uri listUri = TvContentProviderContract.channels();
            getActivity().getContentResolver().notifyChange(listUri, null);
        }
    };

    /**
     * Records the id, even when no row matches, so onLoadFinished can apply it after a later load.
     * When a cursor is loaded, the matching row's list position is its cursor position plus the
     * header count. TV calls selectPosition on it, while other devices set its checked state from
     * checkCurrentChannel.
     */
    public void setCurrentChannel(long currentChannelCnId) {
        this.currentChannelCnId = currentChannelCnId;
        if (adapter.getCount() > 0) {
            ChannelCursor cursor = (ChannelCursor) adapter.getCursor();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int pos = cursor.getPosition() + getListView().getHeaderViewsCount();
                if (this.currentChannelCnId == cursor.getCnId()) {
                    if(Utils.isTV()){
                        selectPosition(pos);
                    }else {
                        getListView().setItemChecked(pos, checkCurrentChannel);
                    }
                    break;
                }
                cursor.moveToNext();
            }
        }
    }

    public void setListener(ChannelsFragmentListener listener) {
        channelFragmentListener = listener;
    }

    /**
     * Only a real change reloads. If the fragment is not added, just the mode is stored for the
     * next onCreateLoader; otherwise the list is emptied and the progress bar shown while loader 0
     * restarts.
     */
    public void setViewMode(int mode) {
        if (mode != viewMode) {
            viewMode = mode;
            if (isAdded()) {
                listErrorLayout.setVisibility(View.GONE);
                adapter.changeCursor(null);
                progressBar.setVisibility(View.VISIBLE);
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /**
     * Creates at most one AdView, only off TV and only when Utils.shouldAvoidWebView is false;
     * tablets get FULL_BANNER. Once an ad loads, the view is moved into the header container,
     * whose visibility is then set to GONE.
     */
    public void showAdvBanner() {
        if (adView == null && !Utils.isTV() && !Utils.shouldAvoidWebView()) {
            AdSize adSize = AdSize.BANNER;
            if (Utils.isTablet(getContext())) {
                adSize = AdSize.FULL_BANNER;
            }

            adView = new AdView(getContext());
            adView.setAdSize(adSize);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adViewWrapper.removeAllViews();
                    adViewWrapper.addView(adView);
                    adViewWrapper.setVisibility(View.GONE);
                }
            });

            AdMobManager.loadBanner(getActivity(), adView);
        }
    }


    /**
     * Makes the next non-denied channel after the given id current and returns its number, or
     * returns -1 when the list is empty or the id is not found. Past the last row it restarts from
     * the first row, and it gives -1 on reaching the stored currentChannelCnId, which can differ
     * from the argument. Example: with rows A, B (denied), C and argument A, it moves to B, skips
     * it and returns C's number.
     */
    public int switchToNextChannel(long currentChannelCnId){
        int channelNumber = -1;
        if (!adapter.isEmpty()) {
            ChannelCursor cursor = (ChannelCursor) adapter.getCursor();
            if(moveToCurrentChannel(cursor, currentChannelCnId)) {
                do {
                    if(!cursor.moveToNext()){
                        // wrap around to the start of the list
                        cursor.moveToFirst();
                        while(!cursor.isAfterLast()){
                            long cnId = cursor.getCnId();
                            if(cnId == this.currentChannelCnId) {
                                return channelNumber;
                            }
                            if(cursor.getIsDenied() != 1) {
                                setCurrentChannel(cnId);
                                return cursor.getNumber();
                            }
                            cursor.moveToNext();
                        }
                        return channelNumber;
                    }
                }while(cursor.getIsDenied() == 1);
                long cnId = cursor.getCnId();
                channelNumber = cursor.getNumber();
                setCurrentChannel(cnId);
            }
        }
        return channelNumber;
    }

    /**
     * Mirrors switchToNextChannel, stepping backwards; past the first row it continues from the
     * last row.
     */
    public int switchToPrevChannel(long currentChannelCnId){
        int channelNumber = -1;
        if (!adapter.isEmpty()) {
            ChannelCursor cursor = (ChannelCursor) adapter.getCursor();
            if(moveToCurrentChannel(cursor, currentChannelCnId)) {
                do {
                    if(!cursor.moveToPrevious()){
                        // wrap around to the end of the list
                        cursor.moveToLast();
                        while(!cursor.isBeforeFirst()){
                            long cnId = cursor.getCnId();
                            if(cnId == this.currentChannelCnId) {
                                return channelNumber;
                            }
                            if(cursor.getIsDenied() != 1) {
                                setCurrentChannel(cnId);
                                return cursor.getNumber();
                            }
                            cursor.moveToPrevious();
                        }
                        return channelNumber;
                    }
                }while(cursor.getIsDenied() == 1);
                long cnId = cursor.getCnId();
                channelNumber = cursor.getNumber();
                setCurrentChannel(cnId);
            }
        }
        return channelNumber;
    }

    /**
     * Receives taps with the channel id, whether access is denied, and the cursor's getAllowedTill
     * value.
     */
    public interface ChannelsFragmentListener {
        void onChannelSelected(long cnId, boolean denied, int category);
    }
}
