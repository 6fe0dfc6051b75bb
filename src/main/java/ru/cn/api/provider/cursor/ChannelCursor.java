/*
 * Builds an in-memory table of channels. Each addRow call merges a Channel with optional guide
 * info and the current telecast into one row, turning booleans into 1 or 0. The typed getters then
 * read the row the cursor is positioned on. Values are passed by position, so their order in
 * addRow must match columnNames.
 */
package ru.cn.api.provider.cursor;

import android.provider.BaseColumns;

import ru.cn.api.iptv.MediaLocation;
import ru.cn.api.provider.Channel;
import ru.cn.api.tv.replies.ChannelInfo;
import ru.cn.api.tv.replies.Telecast;

/**
 * One row per channel. _id is the channel's cnId; flags are 1 or 0. It has no telecastId column:
 * the search list tells channel rows from telecast rows by that.
 */
public class ChannelCursor extends MatrixCursorEx {
    private static final String[] columnNames = {
            BaseColumns._ID,
            "cn_id",
            "title",
            "image",
            "number",
            "favourite",
            "has_schedule",
            "is_denied",
            "is_porno",
            "is_intersections",
            "recordable",
            "allowed_till",
            "territory_id",
            "current_telecast_id"
    };

    /**
     * Field initializers run after the super constructor, so the columns already exist when these
     * indices are looked up once per instance.
     */
    private final int cnIdIndex = getColumnIndex("cn_id");
    private final int titleIndex = getColumnIndex("title");
    private final int imageIndex = getColumnIndex("image");
    private final int numberIndex = getColumnIndex("number");
    private final int favouriteIndex = getColumnIndex("favourite");
    private final int hasScheduleIndex = getColumnIndex("has_schedule");
    private final int isDeniedIndex = getColumnIndex("is_denied");
    private final int isPornoIndex = getColumnIndex("is_porno");
    private final int isIntersectionsIndex = getColumnIndex("is_intersections");
    private final int recordableIndex = getColumnIndex("recordable");
    private final int allowedTillIndex = getColumnIndex("allowed_till");
    private final int territoryIdIndex = getColumnIndex("territory_id");
    private final int currentTelecastIdIndex = getColumnIndex("current_telecast_id");

    public ChannelCursor() {
        super(columnNames);
    }

    /**
     * info and currentTelecast may be null. The channel needs at least one location; the first
     * one is the preferred location and gives access, allowed-till and territory.
     */
    public void addRow(Channel channel, ChannelInfo info, Telecast currentTelecast, boolean isFavourite) {
        // An empty locations list makes get(0) throw IndexOutOfBoundsException, so no row is
        // added.
        MediaLocation location = channel.locations.get(0);

        boolean recordable = false;
        // The channel is recordable if any location has records; for example, locations with
        // hasRecords false and true give 1. Access, allowed-till and territory still come only
        // from the first location.
        for (MediaLocation l : channel.locations) {
            recordable |= l.hasRecords;
        }

        // The channel's own title wins, and the guide title is used only when it is null. Both
        // being null leaves the column null.
        String title = channel.title != null ? channel.title : (info != null ? info.title : null);

        // Missing info gives a null image and has_schedule 0. A missing telecast gives
        // current_telecast_id 0.
        addRow(new Object[]{
                channel.cnId,
                channel.cnId,
                title,
                info != null ? info.logo : null,
                channel.number,
                isFavourite ? 1 : 0,
                info != null ? info.hasSchedule : 0,
                location.mAccess == MediaLocation.Access.denied ? 1 : 0,
                channel.isPornoChannel ? 1 : 0,
                channel.isIntersectionChannel ? 1 : 0,
                recordable ? 1 : 0,
                location.allowedTill,
                location.territoryId,
                currentTelecast != null ? currentTelecast.id : 0
        });
    }

    /**
     * Like every getter here, this reads the current row, so the cursor must first be moved onto a
     * row, for example with moveToFirst.
     */
    public long getCnId() {
        return getLong(cnIdIndex);
    }

    public String getTitle() {
        return getString(titleIndex);
    }

    public String getImage() {
        return getString(imageIndex);
    }

    public int getNumber() {
        return getInt(numberIndex);
    }

    public int getFavourite() {
        return getInt(favouriteIndex);
    }

    public int getHasSchedule() {
        return getInt(hasScheduleIndex);
    }

    public int getIsDenied() {
        return getInt(isDeniedIndex);
    }

    public int getIsPorno() {
        return getInt(isPornoIndex);
    }

    public int getIsIntersections() {
        return getInt(isIntersectionsIndex);
    }

    public int getRecordable() {
        return getInt(recordableIndex);
    }

    public int getAllowedTill() {
        return getInt(allowedTillIndex);
    }

    public long getTerritoryId() {
        return getLong(territoryIdIndex);
    }

    public long getCurrentTelecastId() {
        return getLong(currentTelecastIdIndex);
    }
}
