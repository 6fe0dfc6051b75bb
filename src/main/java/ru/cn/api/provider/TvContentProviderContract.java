package ru.cn.api.provider;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;

import ru.cn.api.catalogue.replies.Rubric;

/**
 * URIs of TvContentProvider (authority ru.cn.api.tw), each matching an entry of its URI table,
 * and the column names its cursors use.
 *
 * Rubric options travel as the rubric_options query parameter, passed on verbatim to the
 * catalogue: each option as "<option id>:<value>", joined by ",".
 */
public final class TvContentProviderContract {
    private static final String AUTHORITY = "ru.cn.api.tw";

    public enum ChannelDateColumn {
        year, month, day, timezone
    }

    public enum PlaylistColumn {
        title, location, contractor_id, priority
    }

    /**
     * Uri.Builder is mutable, so each method takes a new builder and none share state.
     */
    private static Uri.Builder builder() {
        return new Uri.Builder().scheme("content").authority(AUTHORITY);
    }

    public static Uri channels() {
        return builder().appendPath("channels").build();
    }

    public static Uri channel(long cnId) {
        return builder().appendPath("channels").appendPath(String.valueOf(cnId)).build();
    }

    /**
     * This URI, like nextChannelUri, prevChannelUri and currentTelecasts, shares the channels
     * prefix with channel(cnId). A fixed word in the second segment sets them apart, for example
     * channels/locations/42 against channels/42.
     */
    public static Uri channelLocations(long cnId) {
        return builder().appendPath("channels").appendPath("locations").appendPath(String.valueOf(cnId)).build();
    }

    public static Uri nextChannelUri(long cnId) {
        return builder().appendPath("channels").appendPath("next").appendPath(String.valueOf(cnId)).build();
    }

    public static Uri prevChannelUri(long cnId) {
        return builder().appendPath("channels").appendPath("prev").appendPath(String.valueOf(cnId)).build();
    }

    public static Uri currentTelecasts() {
        return builder().appendPath("channels").appendPath("current_telecasts").build();
    }

    public static Uri channelByNumberUri(int number) {
        // The number goes into the path as given, so channelByNumberUri(5) gives
        // channel_by_number/5.
        return builder().appendPath("channel_by_number").appendPath(String.valueOf(number)).build();
    }

    public static Uri lastChannelUri() {
        return builder().appendPath("last_channel").build();
    }

    /**
     * date is yyyy-MM-dd.
     */
    public static Uri channelScheduleUri(long cnId, long territoryId, String date) {
        // The date string is one segment before the channel id, and the territory goes in the
        // query. With cnId 42 and territory 7 this gives schedule/<date>/42?territoryId=7.
        return builder().appendPath("schedule").appendPath(date).appendPath(String.valueOf(cnId))
                .appendQueryParameter("territoryId", String.valueOf(territoryId)).build();
    }

    public static Uri telecastUri(long telecastId) {
        // telecastUri(100) gives schedule/100. The URIs from telecastUriByTime and
        // telecastLocationsUri put a fixed word in that segment instead.
        return builder().appendPath("schedule").appendPath(String.valueOf(telecastId)).build();
    }

    /**
     * time is in epoch seconds.
     */
    public static Uri telecastUriByTime(long cnId, long time) {
        // The time is a path segment and the channel is a query parameter, the reverse of
        // channelScheduleUri's layout.
        return builder().appendPath("schedule").appendPath("time").appendPath(String.valueOf(time))
                .appendQueryParameter("cnId", String.valueOf(cnId)).build();
    }

    public static Uri telecastLocationsUri(long telecastId) {
        return builder().appendPath("schedule").appendPath("locations").appendPath(String.valueOf(telecastId)).build();
    }

    public static Uri prevNextTelecasts(long channelOrRubricId, long telecastId) {
        // The segment after navigation holds either a channel id or a rubric id, and the URI does
        // not mark which one.
        return builder().appendPath("navigation").appendPath(String.valueOf(channelOrRubricId))
                .appendQueryParameter("telecast", String.valueOf(telecastId)).build();
    }

    public static Uri playlistUri() {
        return builder().appendPath("playlists").build();
    }

    public static Uri contractor() {
        return builder().appendPath("contractor").build();
    }

    public static Uri contentProviders() {
        return builder().appendPath("content_providers").build();
    }

    public static Uri userPornoPinCode() {
        return builder().appendPath("user_pin_code").build();
    }

    public static Uri rubricatorUri() {
        return builder().appendPath("rubricator").build();
    }

    public static Uri rubricatorUri(long rubricId) {
        return builder().appendPath("rubricator").appendPath(String.valueOf(rubricId)).build();
    }

    /**
     * A null or empty options map adds no rubric_options parameter.
     */
    public static Uri rubricItemsUri(long rubricId, LongSparseArray<String> options) {
        Uri.Builder builder = builder().appendPath("rubricator").appendPath("items").appendPath(String.valueOf(rubricId));
        // Only a non-empty map adds the parameter, so an empty map gives the same URI as null.
        if (options != null && options.size() > 0) {
            builder.appendQueryParameter("rubric_options", encodeOptions(options));
        }
        return builder.build();
    }

    public static Uri rubricSearchItemsUri(long rubricId, LongSparseArray<String> options) {
        // Unlike rubricItemsUri, this always adds rubric_options. options must not be null because
        // encodeOptions calls size on it, and an empty map gives an empty value.
        return builder().appendPath("rubricator").appendPath("search_items").appendPath(String.valueOf(rubricId))
                .appendQueryParameter("rubric_options", encodeOptions(options)).build();
    }

    public static Uri rubricRelatedUri(long itemId) {
        return builder().appendPath("rubricator").appendPath("related").appendPath(String.valueOf(itemId)).build();
    }

    private static String encodeOptions(LongSparseArray<String> options) {
        StringBuilder result = new StringBuilder();
        // LongSparseArray iterates in ascending key order, so options {3:"a", 1:"b"} encode as
        // "1:b,3:a" whatever the insertion order.
        for (int i = 0; i < options.size(); i++) {
            if (i > 0) {
                result.append(',');
            }
            result.append(options.keyAt(i)).append(':').append(options.valueAt(i));
        }
        return result.toString();
    }

    /**
     * Reads the rubric rows (_id, title, description, ui_hint) the rubric lists build.
     */
    public static final class Helper {
        public static long getRubricId(Cursor cursor) {
            // The cursor must already sit on a row that has an _id column.
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }

        public static String getRubricTitle(Cursor cursor) {
            return cursor.getString(cursor.getColumnIndex("title"));
        }

        public static String getRubricDescription(Cursor cursor) {
            return cursor.getString(cursor.getColumnIndex("description"));
        }

        /**
         * Null for an unknown ui_hint code.
         */
        public static Rubric.UiHintType getRubricUiHint(Cursor cursor) {
            int value = cursor.getInt(cursor.getColumnIndex("ui_hint"));
            // Matching uses getValue rather than ordinal, so the codes need not be consecutive or
            // start at zero.
            for (Rubric.UiHintType type : Rubric.UiHintType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
