/*
 * An in-memory cursor of telecast rows with a fixed eleven-column layout. addRow writes each
 * column in declared order, and the typed getters read the current row through column indices
 * looked up once per instance, so the cursor must be positioned on a row first.
 */
package ru.cn.api.provider.cursor;

public class TelecastItemCursor extends MatrixCursorEx {
    public TelecastItemCursor() {
        super(columnNames);
    }

    public void addRow(long telecastId, long time, long duration, String title, String image,
                       String channelTitle, long channelId, int isDenied, int viewsCount, String description) {
        // telecastId fills both "_id" and "telecastId"; the value order must match columnNames, or
        // the getters read the wrong columns.
        addRow(new Object[]{
                telecastId,
                telecastId,
                time,
                duration,
                title,
                image,
                channelTitle,
                channelId,
                isDenied,
                viewsCount,
                description
        });
    }

    public long getChannelId() {
        return getLong(channel_idIndex);
    }

    public String getChannelTitle() {
        return getString(channel_titleIndex);
    }

    public String getDescription() {
        return getString(descriptionIndex);
    }

    public long getDuration() {
        return getLong(durationIndex);
    }

    public String getImage() {
        return getString(imageIndex);
    }

    public long getTelecastId() {
        return getLong(telecastIdIndex);
    }

    public long getTime() {
        return getLong(timeIndex);
    }

    public String getTitle() {
        return getString(titleIndex);
    }

    public int getViewsCount() {
        return getInt(viewsCountIndex);
    }

    /**
     * Static, so it is already set when the constructor hands it to super.
     */
    private static String[] columnNames = {"_id", "telecastId", "time", "duration",
            "title", "image", "channel_title", "channel_id",
            "is_denied", "views_count", "description"};

    /**
     * Instance initializers run after the super constructor returns, so these lookups see the
     * columns passed there.
     */
    private int telecastIdIndex = getColumnIndex("telecastId");
    private int timeIndex = getColumnIndex("time");
    private int durationIndex = getColumnIndex("duration");
    private int titleIndex = getColumnIndex("title");
    private int imageIndex = getColumnIndex("image");
    private int channel_titleIndex = getColumnIndex("channel_title");
    private int channel_idIndex = getColumnIndex("channel_id");
    private int isDeniedIndex = getColumnIndex("is_denied");
    private int viewsCountIndex = getColumnIndex("views_count");
    private int descriptionIndex = getColumnIndex("description");
}
