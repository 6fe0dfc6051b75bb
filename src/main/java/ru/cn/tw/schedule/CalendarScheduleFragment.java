/*
 * Shows a channel's schedule as one swipeable page per broadcast date, with a tab strip of dates
 * above the pager. Setting a channel id resets the target day and starts loader 1, which queries
 * the channel's dates. Each row returned becomes a Calendar in the shared dates list, and the
 * inner pager adapter reads that list for its page count and titles. After loading, the tabs are
 * rebuilt and the page for the target day is selected. Selecting a page hands that page's
 * ScheduleFragment its date and the channel, and that fragment then loads its own telecasts.
 */
package ru.cn.tw.schedule;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tw.R;
import ru.cn.utils.Utils;

public class CalendarScheduleFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ViewPager viewPager;
    private TabLayout tabs;
    private PagerAdapter adapter;
    private View progress;
    private View noSchedule;
    private View goToAir;

    /**
     * Handed to each ScheduleFragment when the pager adapter creates it, and called directly by
     * the go-to-air button; fragments created earlier keep the listener they were given.
     */
    private ScheduleFragment.ScheduleItemClickListener listener;
    private long currentChannelId;
    /**
     * Reset on every channel change, so it is set whenever currentChannelId is positive and a load
     * can run.
     */
    private Calendar currentDate;
    /**
     * Cleared and refilled in onLoadFinished; buildTabs then re-attaches the adapter so the pager
     * sees the new size.
     */
    private List<Calendar> dates = new ArrayList<Calendar>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar_schedule, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabs = (TabLayout) view.findViewById(R.id.sliding_tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        progress = view.findViewById(R.id.progress);
        noSchedule = view.findViewById(R.id.noData);
        adapter = new PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabs.setupWithViewPager(viewPager);

        if (Utils.isTablet(getContext())) {
            tabs.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primaryTablet));
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Territory 0 means the schedule request carries no territory; ScheduleFragment
                // reloads only if the day or channel differs from what it holds.
                ScheduleFragment fragment = (ScheduleFragment)adapter.getItem(position);

                fragment.setDate(dates.get(position));
                fragment.setChannelId(currentChannelId, 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        goToAir = view.findViewById(R.id.go_to_air);
        goToAir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOnAirClicked(currentChannelId);
                }
            }
        });

        // Catches a channel id set before the fragment was added, when init returned without
        // loading.
        init();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Path is dates/<channelId>, e.g. dates/42 for channel 42.
        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme("content");
        uriBuilder.authority("ru.cn.api.tw");

        switch (id) {
            case 1: {
                uriBuilder.appendPath("dates");
                uriBuilder.appendPath(String.valueOf(currentChannelId));
            }
        }

        return new CursorLoader(getActivity(), uriBuilder.build(), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case 1: {
                progress.setVisibility(View.GONE);

                // Cleared before the empty check, so a null or empty result leaves no dates from
                // the previous channel.
                dates.clear();

                if (data == null || data.getCount() == 0) {
                    noSchedule.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.GONE);
                    tabs.setVisibility(View.GONE);
                } else {
                    noSchedule.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    tabs.setVisibility(View.VISIBLE);

                    data.moveToFirst();
                    while (!data.isAfterLast()) {
                        // The year, month, day and timezone columns are looked up by the enum
                        // names.
                        Calendar date = Utils.getCalendar(
                                data.getInt(data.getColumnIndex(TvContentProviderContract.ChannelDateColumn.year.toString())),
                                data.getInt(data.getColumnIndex(TvContentProviderContract.ChannelDateColumn.month.toString())),
                                data.getInt(data.getColumnIndex(TvContentProviderContract.ChannelDateColumn.day.toString())),
                                data.getInt(data.getColumnIndex(TvContentProviderContract.ChannelDateColumn.timezone.toString())));

                        dates.add(date);
                        data.moveToNext();
                    }

                    buildTabs();
                }
            }
        }
    }

    /**
     * Repeats of the same id are ignored, which keeps the loaded dates and the chosen page.
     */
    public void setChannelId(long channelId) {
        if (currentChannelId != channelId) {
            currentChannelId = channelId;
            currentDate = Utils.getCalendar();
            init();
        }
    }

    public void setListener(ScheduleFragment.ScheduleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Re-attaching the adapter and re-linking the tabs makes both pick up the refilled list.
     */
    private void buildTabs() {
        viewPager.setAdapter(adapter);
        tabs.setupWithViewPager(viewPager);

        // Index of the first date with currentDate's year, month and day; with the 4th, 5th and
        // 6th loaded and currentDate on the 5th, position is 1. With no match the loop ends at
        // dates.size().
        int position = 0;
        for (Calendar date : dates) {
            if (currentDate.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                    currentDate.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                    currentDate.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
                break;
            } else {
                position++;
            }
        }

        viewPager.setCurrentItem(position);
    }

    private void init() {
        // Before attachment the views and loader manager are not usable; onViewCreated runs init
        // again.
        if (!isAdded()) {
            return;
        }

        if (currentChannelId <= 0) {
            noSchedule.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
        } else {
            // Drops the running query for the previous channel before starting the new one.
            if (getLoaderManager().hasRunningLoaders()) {
                getLoaderManager().destroyLoader(1);
            }

            progress.setVisibility(View.VISIBLE);
            noSchedule.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keeps one instance per position while its entry lasts, so onPageSelected and the pager
         * can share it.
         */
        private Map<Integer, ScheduleFragment> fragments = new WeakHashMap<Integer, ScheduleFragment>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public Fragment getItem(int i) {

            ScheduleFragment fragment = fragments.get(i);

            if (fragment == null) {
                fragment = new ScheduleFragment();
                fragment.setListener(listener);

                fragments.put(i, fragment);
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Calendar date = dates.get(position);

            // Title is day, two-digit month and short weekday in the device locale, e.g. the 5th
            // of March gives "5.03 " plus the weekday; today's date shows the today string
            // instead.
            Calendar now = Utils.getCalendar();
            String dayOfWeek = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());

            String dateString = Utils.format(date, "d.MM ") + dayOfWeek;

            if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                    now.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                    now.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {

                dateString = getString(R.string.today);
            }

            return dateString;
        }
    }
}
