package ru.cn.api.tv.replies;

import java.util.Calendar;

import ru.cn.utils.Utils;

/**
 * A local date and time with its UTC offset. Wire format chosen (keys are the field names):
 * {"year":int,"month":1-12,"day":int,"hour":int,"minute":int,"second":int,"timezone":UTC offset in
 * seconds}.
 */
public class DateTime {
    public int year;
    /** 1-based. */
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    /** Offset from UTC in seconds. */
    public int timezone;

    public Calendar toCalendar() {
        return Utils.getCalendar(year, month, day, hour, minute, second, timezone);
    }

    /** Epoch seconds. */
    public long toSeconds() {
        return toCalendar().getTimeInMillis() / 1000L;
    }
}
