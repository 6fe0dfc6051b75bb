/*
 * Lists the dates available for one channel and territory. setChannelId restarts a CursorLoader on
 * the provider's dates path, and onLoadFinished hands the cursor to CalendarAdapter and reapplies
 * the remembered date. A click reports the row's date to OnDateSelectedListener. selectDate stores
 * its argument before searching, so a date chosen while the list is still empty gets selected once
 * loading finishes, and focusWhenLoaded carries a focus request across that asynchronous load.
 */
package ru.cn.tw.calendar;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Calendar;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tw.R;
import ru.cn.utils.Utils;
import ru.cn.view.CustomListFragment;

public final class CalendarFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private long currentCnId;
    private long currentTerritoryId;
    // sometimes required to properly select item
    private Calendar currentDate;
    private ListView listView;

    private OnDateSelectedListener onDateSelectedListener;
    private CalendarAdapter adapter;

    private boolean focusWhenLoaded = false;

    /**
     * Builds the date from year, month and day only; the timezone column that bindView uses is not
     * read here.
     */
    public Calendar getDate(int position) {
        Cursor c = (Cursor) adapter.getItem(position);
        int year = c.getInt(c.getColumnIndex(TvContentProviderContract.ChannelDateColumn.year.toString()));
        int month = c.getInt(c.getColumnIndex(TvContentProviderContract.ChannelDateColumn.month.toString()));
        int day = c.getInt(c.getColumnIndex(TvContentProviderContract.ChannelDateColumn.day.toString()));

        return Utils.getCalendar(year, month, day);
    }

    @Override
    protected int getItemHeight() {
        return Utils.isTV() ? 64 : 52;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with no cursor, and the resolved resource serves as its row layout.
        adapter = new CalendarAdapter(getActivity(), null, Utils.resolveResourse(getActivity(), 2130968659));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority("ru.cn.api.tw");
        builder.appendPath("dates");
        builder.appendPath(String.valueOf(args.getLong("channelId")));
        builder.appendQueryParameter("territoryId", String.valueOf(args.getLong("territoryId")));

        return new CursorLoader(getActivity(), builder.build(), null, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        if (Utils.isTV()) {
            view = inflater.inflate(R.layout.fragment_calendar, null);
        } else {
            view = inflater.inflate(R.layout.fragment_calendar_mob, null);
        }
        listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (onDateSelectedListener != null) {
            onDateSelectedListener.onDateSelected(getDate(position));
        }
        // The row is unchecked right after the click, so the checked state changes only through
        // selectDate.
        getListView().setItemChecked(position, false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
        data.moveToFirst();
        if (currentDate != null) {
            selectDate(currentDate);
            // The focus request is used once and only when a date is remembered, so later reloads
            // take focus only if setChannelId asks again.
            if (focusWhenLoaded) {
                focusWhenLoaded = false;
                getListView().requestFocus();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView.setAdapter(adapter);
    }

    public void selectDate(Calendar selectedDate) {
        currentDate = selectedDate;
        // With no rows the date is only remembered, and onLoadFinished applies it later.
        if (adapter.getCount() > 0) {
            Cursor dates = adapter.getCursor();
            dates.moveToFirst();

            int yearColumn = dates.getColumnIndex("year");
            int monthColumn = dates.getColumnIndex("month");
            int dayColumn = dates.getColumnIndex("day");

            // Rows are scanned from the first, with month 3 in the cursor matching Calendar.MONTH
            // 2. The first row equal in year, month and day is checked and passed to
            // selectPosition, which ends the search.
            while (!dates.isAfterLast()) {
                int year = dates.getInt(yearColumn);
                // month in the cursor is 1-based, Calendar.MONTH is 0-based
                int month = dates.getInt(monthColumn) - 1;
                int day = dates.getInt(dayColumn);

                int selectedYear = currentDate.get(Calendar.YEAR);
                int selectedMonth = currentDate.get(Calendar.MONTH);
                int selectedDay = currentDate.get(Calendar.DAY_OF_MONTH);
                if (selectedYear == year && selectedMonth == month && selectedDay == day) {
                    getListView().setItemChecked(dates.getPosition(), true);
                    selectPosition(dates.getPosition());
                    return;
                }
                dates.moveToNext();
            }
        }
    }

    public void setChannelId(long channelId, long territoryId, boolean focus) {
        // A repeated channel and territory skips the reload and only honours the focus request.
        if (currentCnId == channelId && currentTerritoryId == territoryId) {
            if (focus) {
                getListView().requestFocus();
            }
            return;
        }
        currentCnId = channelId;
        currentTerritoryId = territoryId;
        // A channel id of 0 or less records the ids but starts no load, so the list keeps its
        // previous rows.
        if (currentCnId > 0) {
            focusWhenLoaded = focus;
            Bundle args = new Bundle();
            args.putLong("channelId", channelId);
            args.putLong("territoryId", territoryId);
            // Restarting loader 0 replaces any earlier load for another channel.
            getLoaderManager().restartLoader(0, args, this);
        }
    }

    public interface OnDateSelectedListener {
        void onDateSelected(Calendar calendar);
    }
}
