/*
 * Renders rows of a channel-dates cursor, each holding year, month, day and timezone, as a weekday
 * label and a formatted date. newView inflates each row once and tags it with a ViewHolder, and
 * bindView fills those views on every bind. On TV the long weekday name is paired with a "dd MMMM"
 * date, and kids mode replaces the weekday with relative words such as today or tomorrow.
 * Elsewhere the short weekday and "dd MM" are used, and weekends get their own color.
 */
package ru.cn.tw.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tw.R;
import ru.cn.utils.DateUtils;
import ru.cn.utils.KidsObject;
import ru.cn.utils.Utils;

public class CalendarAdapter extends SimpleCursorAdapter {

    private final int textColor;
    private final int textColorWeekend;
    /**
     * The column mapping is empty because bindView reads the columns and sets the text itself.
     */
    private static String[] from = {};
    private static int[] to = {};
    private boolean isKidsMode = false;

    private int layout;

    public CalendarAdapter(Context context, Cursor c, int layout) {
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor for content changes.
        super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        this.layout = layout;

        Resources r = context.getResources();

        if (Utils.isTV()) {
            // Kids mode is read only on TV and stays false elsewhere, so mobile rows never get the
            // relative-day labels.
            this.isKidsMode = KidsObject.isKidsMode(context);

            textColor = r.getColor(R.color.date_text);
            textColorWeekend = r.getColor(R.color.date_text_weekend);
        } else {
            textColor = r.getColor(R.color.date_text_mob);
            textColorWeekend = r.getColor(R.color.date_text_weekend_mob);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        int year = cursor.getInt(cursor.getColumnIndex(TvContentProviderContract.ChannelDateColumn.year.toString()));
        int month = cursor.getInt(cursor.getColumnIndex(TvContentProviderContract.ChannelDateColumn.month.toString()));
        int dayOfMonth = cursor.getInt(cursor.getColumnIndex(TvContentProviderContract.ChannelDateColumn.day.toString()));
        int timezone = cursor.getInt(cursor.getColumnIndex(TvContentProviderContract.ChannelDateColumn.timezone.toString()));
        Calendar date = Utils.getCalendar(year, month, dayOfMonth, timezone);

        String
                dayOfWeek,
                format;

        if (Utils.isTV()) {
            dayOfWeek = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            format = "dd MMMM";

            // The checks run top to bottom and the first match wins; a date matching none keeps
            // its weekday name.
            if (isKidsMode) {
                if (DateUtils.isToday(date)) {
                    dayOfWeek = context.getString(R.string.today);
                } else if (DateUtils.isWithinDaysFuture(date, 1)) {
                    dayOfWeek = context.getString(R.string.tomorrow);
                } else if (DateUtils.isWithinDaysFuture(date, 2)) {
                    dayOfWeek = context.getString(R.string.after_tomorrow);
                } else if (DateUtils.isWithinDaysFuture(date, -1)) {
                    dayOfWeek = context.getString(R.string.yesterday);
                } else if (DateUtils.isWithinDaysFuture(date, -2)) {
                    dayOfWeek = context.getString(R.string.before_yesterday);
                }
            }

        } else {
            dayOfWeek = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            format = "dd MM";
        }

        // Only the first letter is raised, so a weekday such as "monday" becomes "Monday"; an
        // empty name would make substring(0, 1) throw.
        dayOfWeek = dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1);
        String monthName = Utils.format(date, format);
        monthName = monthName.substring(0, 1).toUpperCase() + monthName.substring(1);

        holder.day_of_week.setText(dayOfWeek);
        holder.date.setText(monthName);

        // Both colors are set on every bind because a recycled view keeps the color of the row it
        // showed before.
        if (!Utils.isTV()) {
            // weekend colors
            if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
                    date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                holder.day_of_week.setTextColor(textColorWeekend);
                holder.date.setTextColor(textColorWeekend);
            } else {
                holder.day_of_week.setTextColor(textColor);
                holder.date.setTextColor(textColor);
            }
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout, null, false);

        ViewHolder holder = new ViewHolder();
        holder.day_of_week = (TextView) view.findViewById(R.id.day_of_week);
        holder.date = (TextView) view.findViewById(R.id.date);
        // In kids mode the date view keeps whatever visibility the layout gives it.
        if (!isKidsMode)
            holder.date.setVisibility(View.VISIBLE);

        view.setTag(holder);

        return view;
    }

    class ViewHolder {
        TextView day_of_week;
        TextView date;
    }

}
