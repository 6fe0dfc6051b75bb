/*
 * Lists one channel's telecasts for one day and reports taps to a ScheduleItemClickListener.
 * Channel, territory and date arrive through setters, each calling updateData only when its value
 * changes and the rest of the query is known. updateData restarts loader 0 with those values as
 * arguments. When a load finishes, the cursor goes to a ScheduleAdapter, the remembered telecast
 * is selected, and a Handler message schedules a reload around the end of the on-air telecast.
 * Focus requests made before rows exist are applied after the next load.
 */
package ru.cn.tw.schedule;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Date;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.tw.R;
import ru.cn.utils.DateUtils;
import ru.cn.utils.Utils;
import ru.cn.view.CustomListFragment;

public class ScheduleFragment extends CustomListFragment implements
        Handler.Callback,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Brings message 0 back to handleMessage to run the timed reload.
     */
    private Handler mHandler;
    private ScheduleAdapter adapter;
    private ScheduleItemClickListener listener;

    private View progressBar;
    private View noSchedule;
    private View goToAirButton;

    private long currentChannelId = 0;
    private long currentTerritoryId = 0;
    /**
     * Kept across reloads and reapplied after each load.
     */
    private long currentTelecastId = 0;
    /**
     * On-air telecast at the last load; when it changes, the reload is timed to the new one's end.
     */
    private long onAirTelecastId = 0;
    /**
     * positionToFocus picks the target: positive for the first row, negative for the last, zero
     * for the current telecast.
     */
    private boolean needFocus = false;
    private int positionToFocus = 0;
    /**
     * Null until the first setDate.
     */
    private Calendar currentDate = null;

    @Override
    protected int getItemHeight() {
        return Utils.isTV() ? 64 : 48;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resId = Utils.isTV() ? R.layout.schedule_list_fragment : R.layout.schedule_list_fragment_mobile;
        View view = inflater.inflate(resId, null);

        progressBar = view.findViewById(R.id.progress);
        noSchedule = view.findViewById(R.id.noData);

        adapter = new ScheduleAdapter(getActivity(), null, Utils.isLauncherInstalled());

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pending reloads go with the view, so none runs against a destroyed list.
        if (mHandler.hasMessages(0)) {
            mHandler.removeMessages(0);
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        goToAirButton = view.findViewById(R.id.go_to_air);

        if (goToAirButton != null) {
            goToAirButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOnAirClicked(currentChannelId);
                    }
                }
            });
        }

        // Must precede updateData, whose guard needs a list adapter; this picks up values set
        // before the view existed.
        setListAdapter(adapter);

        updateData();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter returns its cursor moved to this row; onFutureClicked receives that same
        // cursor.
        ScheduleItemCursor item = (ScheduleItemCursor) adapter.getItem(position);

        long telecastId = item.getTelecastId();
        boolean hasRecord = item.getHasRecord();
        boolean onAir = item.getOnAir();

        // Clears the check the click left on the row.
        getListView().setItemChecked(position, false);

        if (listener != null) {
            // A recording wins, so a recorded on-air telecast opens as a record.
            if (hasRecord) {
                listener.onScheduleItemClicked(telecastId);
            } else if (onAir) {
                listener.onOnAirClicked(currentChannelId);
            } else {
                listener.onFutureClicked(telecastId, item);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;

        // Messages after detachment are ignored and reported unhandled.
        if (isAdded()) {
            switch (msg.what) {
                case 0: {
                    updateData();

                    handled = true;
                }
            }
        }

        return handled;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A missing territoryId reads as 0; the date is yyyy-MM-dd.
        Uri channelScheduleUri = TvContentProviderContract.channelScheduleUri(
                args.getLong("channelId"),
                args.getLong("territoryId"),
                args.getString("date"));

        return new CursorLoader(getActivity(), channelScheduleUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        progressBar.setVisibility(View.GONE);

        if (data == null || data.getCount() == 0) {
            noSchedule.setVisibility(View.VISIBLE);

            // The go-to-air button shows only when the empty day is today.
            boolean isToday = DateUtils.isToday(currentDate);
            if (goToAirButton != null) {
                goToAirButton.setVisibility(isToday ? View.VISIBLE : View.GONE);
            }

            adapter.changeCursor(null);
            return;
        }

        // The inner ScheduleItemCursor is what the adapter's typed getters need.
        ScheduleItemCursor c = (ScheduleItemCursor) ((CursorWrapper) data).getWrappedCursor();
        c.moveToFirst();
        // Stops at the first on-air row; with none, no new reload is scheduled.
        while (!c.isAfterLast()) {
            boolean onAir = c.getOnAir();
            long telecastId = c.getTelecastId();

            if (!onAir) {
                c.moveToNext();
                continue;
            }

            // Reload shortly after the on-air telecast ends, otherwise poll every minute
            long delay;
            if (onAirTelecastId != telecastId) {
                onAirTelecastId = telecastId;
                long endTime = c.getTime() + c.getDuration();

                Date endDate = new Date(endTime * 1000);
                Calendar calendar = Utils.getCalendar(endDate);
                // Example: start 1000 s plus duration 1800 s ends at 2800 s, i.e. 2 800 000 ms;
                // with now at 2 500 000 ms, delay is 300 000 + 10 000 = 310 000 ms.
                delay = calendar.getTimeInMillis() - System.currentTimeMillis() + 10000;
            } else {
                delay = 60000L;
            }

            // Keeps a single pending reload.
            if (mHandler.hasMessages(0)) {
                mHandler.removeMessages(0);
            }

            mHandler.sendEmptyMessageDelayed(0, delay);
            break;
        }

        noSchedule.setVisibility(View.GONE);
        adapter.changeCursor(c);
        // Re-applies the remembered telecast, falling back to the on-air row.
        setCurrentTelecast(currentTelecastId);

        // A deferred focus request is applied once, and only while the view is visible.
        if (needFocus && getView() != null && getView().isShown()) {
            getListView().requestFocus();

            if (positionToFocus > 0) {
                selectPosition(0);
            } else if (positionToFocus < 0) {
                selectPosition(getListView().getCount() - 1);
            } else {
                selectCurrentTelecast();
            }

            needFocus = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        adapter.changeCursor(null);
    }

    public void requestFocus(int positionToFocus) {
        this.positionToFocus = positionToFocus;

        // With rows, only focus is requested; otherwise the request waits for a load, and only if
        // the view is shown.
        if (adapter.getCount() > 0) {
            getListView().requestFocus();
        } else if (getView() != null && getView().isShown()) {
            needFocus = true;
        }
    }

    public void selectCurrentTelecast() {
        setCurrentTelecast(currentTelecastId);
    }

    public void setChannelId(long channelId, long territoryId) {
        if (currentChannelId != channelId || currentTerritoryId != territoryId) {
            currentChannelId = channelId;
            currentTerritoryId = territoryId;

            if (currentDate != null && adapter != null) {
                adapter.changeCursor(null);
                updateData();
            }
        }
    }

    /**
     * The first row with this id is selected, and checked off TV; with no match, the last on-air
     * row is selected, and nothing changes if none is on air.
     */
    public void setCurrentTelecast(long telecastId) {
        currentTelecastId = telecastId;

        // The id stays stored for the next load.
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }

        ScheduleItemCursor c = (ScheduleItemCursor) adapter.getCursor();
        if (c.isClosed()) {
            return;
        }

        c.moveToFirst();
        int onAirPosition = -1;
        while (!c.isAfterLast()) {
            int position = c.getPosition();

            boolean onAir = c.getOnAir();
            if (onAir) {
                onAirPosition = position;
            }

            if (currentTelecastId == c.getTelecastId()) {
                selectPosition(position);
                if (!Utils.isTV()) {
                    getListView().setItemChecked(position, true);
                }
                return;
            }

            c.moveToNext();
        }

        if (onAirPosition != -1) {
            selectPosition(onAirPosition);
        }
    }

    /**
     * Modifies the caller's Calendar in place.
     */
    public void setDate(Calendar date) {
        date.set(Calendar.MILLISECOND, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.HOUR, 0);

        // The same day, whatever zone each date is given in (a telecast's or the device's), causes
        // no reload.
        if (currentDate == null || !Utils.format(currentDate, "yyyy-MM-dd").equals(Utils.format(date, "yyyy-MM-dd"))) {
            currentDate = date;

            // Without a channel or view the date is only stored and loaded later.
            if (currentChannelId != 0 && adapter != null) {
                adapter.changeCursor(null);
                updateData();
            }
        }
    }

    public void setListener(ScheduleItemClickListener listener) {
        this.listener = listener;
    }

    public void updateData() {

        // Returns before the view and adapter exist or without a channel, so early setters just
        // store values.
        if (getActivity() == null || currentChannelId <= 0 || getListView() == null || getListView().getAdapter() == null) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        Bundle args = new Bundle();
        args.putLong("channelId", currentChannelId);

        if (currentTerritoryId != 0) {
            args.putLong("territoryId", currentTerritoryId);
        }

        args.putString("date", Utils.format(currentDate, "yyyy-MM-dd"));

        // Restarting loader 0 discards any earlier query's pending result.
        getLoaderManager().restartLoader(0, args, this);
    }

    public interface ScheduleItemClickListener {
        public void onScheduleItemClicked(long telecastId);

        public void onOnAirClicked(long channelId);

        /**
         * Called for a telecast that has neither a recording nor is on air, with the cursor on its
         * row.
         */
        public void onFutureClicked(long telecastId, Cursor c);
    }
}
