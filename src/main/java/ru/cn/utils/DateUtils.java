package ru.cn.utils;

import java.util.Calendar;

public final class DateUtils {

    public static boolean isToday(Calendar date) {
        return isWithinDaysFuture(date, 0);
    }

    /**
     * True when date falls on the calendar day that is days away from today (negative days look
     * back), in date's time zone.
     */
    public static boolean isWithinDaysFuture(Calendar date, int days) {
        Calendar day = Calendar.getInstance(date.getTimeZone());
        day.add(Calendar.DAY_OF_YEAR, days);
        return day.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
    }
}
