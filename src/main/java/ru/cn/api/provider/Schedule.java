/*
 * Keeps a list of telecasts ordered by start time, in seconds, plus an optional current telecast,
 * and answers which telecast airs at a moment or starts on a given day. add merges new batches
 * into the ordered list, setCurrentTelecast both caches a telecast and merges it, and find checks
 * that cached telecast before scanning the list.
 */
package ru.cn.api.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ru.cn.api.tv.replies.Telecast;

public class Schedule {
    private List<Telecast> telecasts = new ArrayList<>();
    private Telecast currentTelecast;

    /**
     * Half-open interval: a telecast starting at 1000 with duration 600 covers timestamps 1000
     * through 1599.
     */
    private boolean inRangeOfTelecast(Telecast telecast, long timestampSec) {
        final long startTime = telecast.date.toSeconds();
        final long duration = telecast.duration;
        return timestampSec >= startTime && timestampSec >= startTime && timestampSec < startTime + duration;
    }

    /**
     * The next day is found by adding one calendar date rather than 86400 seconds, so days with a
     * clock shift get their real length; only start times inside [day, next day) count.
     */
    private List<Telecast> telecastsByDate(Calendar day) {
        long dateFrom = day.getTimeInMillis() / 1000;
        Calendar nextDay = (Calendar)day.clone();
        nextDay.add(Calendar.DATE, 1);
        long dateTo = nextDay.getTimeInMillis() / 1000;
        return telecastsByPeriod(dateFrom, dateTo);
    }

    private List<Telecast> telecastsByPeriod(long from, long to) {
        List<Telecast> ret = new ArrayList<>();

        for (Telecast telecast : telecasts) {
            final long startTime = telecast.date.toSeconds();
            if (startTime >= from && startTime < to)
                ret.add(telecast);
        }

        return ret;
    }

    /**
     * Merges tcs into the list, both assumed sorted by start. A matching id at the current
     * positions is skipped, an earlier start is inserted before the existing item, and the rest of
     * tcs is appended once the list end is reached. E.g. existing [A@100, C@300] plus [B@200,
     * C@300, D@400] yields [A, B, C, D] and returns 2.
     */
    public int add(List<Telecast> tcs) {
        int addedCount;
        if (tcs.isEmpty()) {
            addedCount = 0;
        } else if (telecasts.isEmpty()) {
            telecasts.addAll(tcs);
            addedCount = tcs.size();
        } else {
            int beforeAddSize = telecasts.size();
            int telecastIndex = 0;
            int newTelecastIndex = 0;
            while (telecastIndex < telecasts.size() && newTelecastIndex < tcs.size()) {
                Telecast telecast = telecasts.get(telecastIndex);
                Telecast newTelecast = tcs.get(newTelecastIndex);

                if (telecast.id == newTelecast.id) {
                    telecastIndex++;
                    newTelecastIndex++;
                } else {
                    long startTime = telecast.date.toSeconds();
                    long newStartTime = newTelecast.date.toSeconds();
                    if (startTime > newStartTime) {
                        telecasts.add(telecastIndex, newTelecast);
                        telecastIndex++;
                        newTelecastIndex++;
                    } else {
                        telecastIndex++;
                    }
                }

                if (telecastIndex == telecasts.size()) {
                    telecasts.addAll(telecastIndex, tcs.subList(newTelecastIndex, tcs.size()));
                    break;
                }
            }
            addedCount = telecasts.size() - beforeAddSize;
        }
        return addedCount;
    }

    public boolean containsDate(Calendar day) {
        boolean normal = false;

        if (!telecasts.isEmpty()) {
            long dateFrom = day.getTimeInMillis() / 1000;
            Calendar nextDay = (Calendar)day.clone();
            nextDay.add(Calendar.DATE, 1);
            long dateTo = nextDay.getTimeInMillis() / 1000;

            List<Telecast> tcsByDate = telecastsByPeriod(dateFrom, dateTo);
            // Counts the day as loaded only when an earlier telecast precedes the day's first one
            // and the day's last telecast runs to the next midnight or beyond.
            if (!tcsByDate.isEmpty() && tcsByDate.get(0).id != telecasts.get(0).id) {
                Telecast last = tcsByDate.get(tcsByDate.size() - 1);
                normal = last.date.toSeconds() + last.duration >= dateTo;
            }
        }
        return normal;
    }

    /**
     * Tries the cached current telecast first, then returns the first list entry whose range
     * covers the timestamp, or null.
     */
    public Telecast find(long timestampSec) {
        if (currentTelecast != null && inRangeOfTelecast(currentTelecast, timestampSec)) {
            return currentTelecast;
        }
        for (Telecast telecast : telecasts) {
            if (inRangeOfTelecast(telecast, timestampSec)) {
                return telecast;
            }
        }
        return null;
    }

    public Telecast getCurrentTelecast() {
        return getCurrentTelecast(false);
    }

    /**
     * With forced set, falls back to the stored current telecast even when its time range no
     * longer covers now.
     */
    public Telecast getCurrentTelecast(boolean forced) {
        Telecast ret = find(System.currentTimeMillis() / 1000);
        if (ret == null && forced)
            ret = currentTelecast;
        return ret;
    }

    public List<Telecast> getTelecasts(Calendar day) {
        return telecastsByDate(day);
    }

    public void setCurrentTelecast(Telecast currentTelecast) {
        this.currentTelecast = currentTelecast;
        if (currentTelecast != null)
            add(Arrays.asList(currentTelecast));
    }
}
