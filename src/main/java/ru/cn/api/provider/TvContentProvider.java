/*
 * Serves TV channel lists, schedules, stream locations, contractors, rubricator content,
 * favourites, playlists and a PIN code to other components through content URIs under the
 * authority "ru.cn.api.tw". onCreate maps each path pattern to an integer code, and query, insert,
 * update and delete switch on that code. Each branch delegates to a TvContentProviderData instance
 * and wraps the results in MatrixCursor-based cursors, serializing complex objects to JSON where
 * needed. In kids mode, channel lists are first filtered against ids read from the blocked-channel
 * provider. Writes call notifyChange on the channels and last_channels URIs, so cursors registered
 * through setNotificationUri are requeried; many data failures are caught and yield empty cursors,
 * while unmatched URIs throw IllegalArgumentException.
 */
package ru.cn.api.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.cn.ad.AdsManager;
import ru.cn.api.ServiceLocator;
import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.catalogue.replies.Rubricator;
import ru.cn.api.iptv.MediaLocation;
import ru.cn.api.parental.BlockedChannelProviderContract;
import ru.cn.api.provider.cursor.ChannelCursor;
import ru.cn.api.provider.cursor.MatrixCursorEx;
import ru.cn.api.provider.cursor.MergeCursorEx;
import ru.cn.api.provider.cursor.ScheduleItemCursor;
import ru.cn.api.provider.cursor.TelecastItemCursor;
import ru.cn.api.registry.Service;
import ru.cn.api.registry.replies.Contractor;
import ru.cn.api.registry.replies.ContractorImage;
import ru.cn.api.registry.replies.WhereAmI;
import ru.cn.api.tv.replies.ChannelInfo;
import ru.cn.api.tv.replies.DateTime;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.api.tv.replies.TelecastImage;
import ru.cn.utils.KidsObject;
import ru.cn.utils.Utils;

/**
 * All state the provider needs lives in the two fields below. Every cache-related call
 * (invalidate, the getStored lookups, getCachedLocations) goes through data, so this class only
 * translates URIs into those calls and results into cursors.
 */
public final class TvContentProvider extends ContentProvider {
    /**
     * Created in onCreate and used by every branch of query, insert, update and delete; Android
     * runs onCreate before routing any of those calls to the provider.
     */
    private TvContentProviderData data;
    /**
     * Maps an incoming Uri to one of the URI_ constants declared at the end of the class; a Uri
     * that fits no pattern yields UriMatcher.NO_MATCH and reaches the default branch of each
     * switch.
     */
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        Log.d("TvContentProvider", "onCreate");

        // The data facade gets the application-side Context so it can reach preferences and
        // services; it is built before the matcher, but nothing here depends on that order.
        data = new TvContentProviderData(getContext());

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("ru.cn.api.tw", "playlists", URI_PLAYLISTS);
        uriMatcher.addURI("ru.cn.api.tw", "channels", URI_CHANNELS);
        uriMatcher.addURI("ru.cn.api.tw", "channels/next/*", URI_CHANNELS_NEXT);
        uriMatcher.addURI("ru.cn.api.tw", "channels/prev/*", URI_CHANNELS_PREV);
        uriMatcher.addURI("ru.cn.api.tw", "channels/locations/*", URI_CHANNELS_LOCATIONS);
        uriMatcher.addURI("ru.cn.api.tw", "channels/current_telecasts", URI_CHANNELS_CURR_TCS);
        uriMatcher.addURI("ru.cn.api.tw", "channels/*", URI_CHANNEL);
        // The "#" wildcard accepts only digits, so the channel id segment must be numeric; the
        // telecast id travels separately as a query parameter.
        uriMatcher.addURI("ru.cn.api.tw", "navigation/#", URI_NAVIGATION_ITEMS);
        uriMatcher.addURI("ru.cn.api.tw", "last_channels", URI_LAST_CHANNELS);
        uriMatcher.addURI("ru.cn.api.tw", "last_channel", URI_LAST_CHANNEL);
        uriMatcher.addURI("ru.cn.api.tw", "dates/#", URI_DATES);
        uriMatcher.addURI("ru.cn.api.tw", "schedule/locations/#", URI_SCHEDULE_LOCATIONS);
        uriMatcher.addURI("ru.cn.api.tw", "schedule/#", URI_SCHEDULE_ITEM);
        uriMatcher.addURI("ru.cn.api.tw", "schedule/time/#", URI_SCHEDULE_ITEM_BY_TIME);
        // Matches "schedule/<date>/<channelId>"; the date segment is any text, later parsed by
        // Utils.getCalendar in the URI_SCHEDULE branch.
        uriMatcher.addURI("ru.cn.api.tw", "schedule/*/#", URI_SCHEDULE);
        uriMatcher.addURI("ru.cn.api.tw", "clear_cache", URI_CLEAR_CACHE);
        uriMatcher.addURI("ru.cn.api.tw", "favourite_channels/*", URI_FAVOURITE_CHANNEL);
        uriMatcher.addURI("ru.cn.api.tw", "contractor/#", URI_CONTRACTOR);
        uriMatcher.addURI("ru.cn.api.tw", "contractor", URI_OWN_CONTRACTOR);
        uriMatcher.addURI("ru.cn.api.tw", "content_providers", URI_CONTENT_PROVIDERS);
        uriMatcher.addURI("ru.cn.api.tw", "channel_by_number/#", URI_CHANNEL_BY_NUMBER);
        uriMatcher.addURI("ru.cn.api.tw", "user_pin_code", URI_USER_PIN_CODE);
        uriMatcher.addURI("ru.cn.api.tw", "rubricator", URI_RUBRICATOR);
        // The rubricator item patterns use "#", so a rubric id must be a non-negative number;
        // RUBRICATOR_ID_ERROR cannot reach these branches through the matcher, yet each branch
        // still checks for it.
        uriMatcher.addURI("ru.cn.api.tw", "rubricator/#", URI_RUBRICATOR_ITEM);
        uriMatcher.addURI("ru.cn.api.tw", "rubricator/related/#", URI_RELATED_RUBRICATOR_ITEMS);
        uriMatcher.addURI("ru.cn.api.tw", "rubricator/items/#", URI_RUBRICATOR_ITEMS);
        uriMatcher.addURI("ru.cn.api.tw", "rubricator/search_items/#", URI_RUBRICATOR_SEARCH_ITEMS);

        // Returning true tells the platform the provider loaded; no network or disk work happens
        // here, only object construction.
        return true;
    }

    /**
     * query is synchronized on the provider instance, so concurrent queries from different binder
     * threads run one after another; insert, update and delete are not synchronized and can run
     * alongside a query.
     */
    @SuppressLint("NewApi")
    @Override
    public synchronized Cursor query(Uri uri, final String[] projection, final String selection, final String[] args, final String sortOrder) {
        // Read once per call; the same flag drives both the blocked-channel filter and which
        // last-watched preference key is used.
        boolean kidsMode = KidsObject.isKidsMode(getContext());

        Cursor cursor;

        Log.d("TvContentProvider", "query, " + uri.toString());

        switch (uriMatcher.match(uri)) {
            case URI_PLAYLISTS: {
                // The _id column is always null for playlists; clients identify a playlist by its
                // location or title.
                String[] columns = new String[] {"_id", "title", "location"};

                MatrixCursor playlists = new MatrixCursorEx(columns);

                try {
                    Map<?, ?> userPlaylists = data.getUserPlayists();

                    for (Map.Entry<?, ?> entry : userPlaylists.entrySet()) {
                        // Each map key becomes the location column and each value the title
                        // column, so the map is expected to be keyed by location.
                        playlists.addRow(new Object[]{null, entry.getValue(), entry.getKey()});
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                // Registered so that insert, update and delete on the playlists URI, which call
                // notifyChange on it, make open playlist cursors reload.
                playlists.setNotificationUri(getContext().getContentResolver(), uri);

                cursor = playlists;
                break;
            }
            case URI_CHANNELS: {
                // Returns an empty list outside kids mode, so the filter below is skipped entirely
                // for normal users.
                List<Long> blockedChannels = loadBlockedChannels(kidsMode);
                List<Channel> channels = null;

                try {
                    // A null selection means all channels; the fixed strings "porno", "hd",
                    // "favourite" and "intersections" pick subsets, and any other string leaves
                    // channels null, which produces an empty cursor without the error extra only
                    // when getChannelsCount is non-zero.
                    if (selection == null)
                        channels = data.getChannels();
                    else if (selection.equals("porno"))
                        channels = data.getPornoChannels();
                    else if (selection.equals("hd"))
                        channels = data.getHdChannels();
                    else if (selection.equals("favourite"))
                        channels = data.getFavouriteChannels();
                    else if (selection.equals("intersections"))
                        channels = data.getIntersectionsChannels();
                } catch (Exception e) {
                    // A failed load leaves channels null; the error extra below then tells the UI
                    // whether anything is loaded at all.
                    ThrowableExtension.printStackTrace(e);
                }
                // Filtering keeps the original list untouched; filterChannels builds a new list
                // without the blocked cnIds.
                if (blockedChannels.size() > 0 && channels != null)
                    channels = filterChannels(blockedChannels, channels);

                ChannelCursor channelCursor = new ChannelCursor();

                if (channels != null) {
                    for (Channel channel : channels) {
                        // Passing false makes populateChannelCursor use only stored channel info
                        // and stored current telecasts, avoiding one fetch per channel for the
                        // whole list.
                        populateChannelCursor(channelCursor, channel, false);
                    }
                    // Only the unfiltered full-list request triggers this; a notifyChange on the
                    // rubricator URI makes observers of that URI requery it, which lets them pick
                    // up rubricator data once channels have been loaded.
                    if (!data.rubricatorIsValid()) {
                        if (selection == null) {
                            Uri rubricatorUri = TvContentProviderContract.rubricatorUri();
                            getContext().getContentResolver().notifyChange(rubricatorUri, null);
                        }
                    }
                }

                // The "error" extra is set only when the cursor is empty and the data layer holds
                // no channels at all; a list emptied by the blocked-channel filter or by a subset
                // selection, with channels otherwise loaded, returns an empty cursor without the
                // extra.
                if (channelCursor.getCount() == 0 && (data.getChannelsCount() == 0)) {
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString("error", "error");
                    channelCursor.setExtras(errorBundle);
                }

                channelCursor.setNotificationUri(getContext().getContentResolver(), uri);

                cursor = channelCursor;
                break;
            }
            case URI_LAST_CHANNELS: {
                // Kids-mode blocked ids apply to both the full list and the favourites before they
                // are merged.
                List<Long> blockedChannels = loadBlockedChannels(kidsMode);

                List<Channel> channels = null;
                List<Channel> favourites = null;

                try {
                    // Both loads share one try block, so if getChannels throws, favourites is
                    // never fetched and both stay null.
                    channels = data.getChannels();
                    favourites = data.getFavouriteChannels();
                } catch (Exception e) {
                }

                if (blockedChannels.size() > 0) {
                    if (channels != null)
                        channels = filterChannels(blockedChannels, channels);

                    if (favourites != null)
                        favourites = filterChannels(blockedChannels, favourites);
                }

                // Favourites first, then the remaining channels, without duplicates
                List<Channel> sortedChannels = new ArrayList<>();
                // Tracks cnIds already placed so that a favourite also present in the full list
                // appears once, at its favourite position. Example: favourites [3, 8] and channels
                // [1, 3, 5, 8] produce the order 3, 8, 1, 5.
                Set<Long> ids = new HashSet<>();

                if (favourites != null) {
                    for (Channel channel : favourites) {
                        if (!ids.contains(channel.cnId)) {
                            ids.add(channel.cnId);
                            sortedChannels.add(channel);
                        }
                    }
                }

                if (channels != null) {
                    for (Channel channel : channels) {
                        if (!ids.contains(channel.cnId)) {
                            ids.add(channel.cnId);
                            sortedChannels.add(channel);
                        }
                    }
                }

                ChannelCursor channelCursor = new ChannelCursor();

                // Rows are written only when the full channel list loaded; sortedChannels supplies
                // the favourites-first order.
                if (channels != null) {
                    for (Channel channel : sortedChannels) {
                        populateChannelCursor(channelCursor, channel, false);
                    }
                }

                channelCursor.setNotificationUri(getContext().getContentResolver(), uri);

                cursor = channelCursor;
                break;
            }
            case URI_CHANNEL: {
                long channelId = ContentUris.parseId(uri);

                Channel channel = null;
                try {
                    channel = data.getChannel(channelId);
                } catch (Exception e) {
                }

                ChannelCursor channelCursor = new ChannelCursor();
                // A null channel (unknown id or failed load) adds no row, so the caller gets an
                // empty cursor; true requests freshly fetched info and current telecast.
                populateChannelCursor(channelCursor, channel, true);
                channelCursor.setNotificationUri(getContext().getContentResolver(), uri);

                cursor = channelCursor;
                break;
            }
            case URI_CHANNELS_CURR_TCS: {
                TelecastItemCursor telecastItemCursor = new TelecastItemCursor();

                // args carries the channel ids as decimal strings; with null args the cursor stays
                // empty.
                if (args != null) {
                    // Channels without a stored telecast are requested in batches per territory
                    Map<Long, List<Long>> requestMap = new HashMap<>();
                    // Collects the telecast found for each channel id from either source, so the
                    // output loop below can emit rows in the order the caller passed ids.
                    Map<Long, Telecast> resultMap = new HashMap<>(args.length);

                    for (String channelArg : args) {
                        // A non-numeric argument throws NumberFormatException out of query, since
                        // the parse is outside any try.
                        long channelId = Long.parseLong(channelArg);
                        Channel channel = null;
                        try {
                            channel = data.getChannel(channelId);
                        } catch (Exception e) {
                        }

                        if (channel != null) {
                            // The first location's territory is used for the telecast lookup, so
                            // each channel must have at least one location.
                            long territoryId = channel.locations.get(0).territoryId;

                            // Stored telecasts are used first; only channels without one are
                            // grouped below. Example: args ["5", "7", "9"], with 7 stored and 5
                            // and 9 in territory 1 not stored, gives requestMap {1: [5, 9]} and a
                            // single getCurrentTelecasts call.
                            Telecast currentTelecast = data.getStoredCurrentTelecast(channelId, territoryId, false);
                            if (currentTelecast != null) {
                                resultMap.put(channelId, currentTelecast);
                            } else {
                                List<Long> ids = requestMap.get(territoryId);
                                if (ids == null) {
                                    ids = new ArrayList<>();
                                    requestMap.put(territoryId, ids);
                                }

                                ids.add(channelId);
                            }
                        }
                    }

                    // One request per territory; a failure for one territory leaves its channels
                    // without rows but does not affect other territories.
                    for (Long territoryId : requestMap.keySet()) {
                        List<Long> ids = requestMap.get(territoryId);
                        List<Telecast> telecastsResponse = null;

                        try {
                            telecastsResponse = data.getCurrentTelecasts(ids, territoryId);
                        } catch (Exception e) {
                        }

                        if (telecastsResponse != null) {
                            for (Telecast currentTelecast : telecastsResponse) {
                                // Results are keyed by the channel id inside each telecast, so
                                // telecasts for channels that were not asked for are stored too
                                // but never emitted.
                                resultMap.put(currentTelecast.channel.channelId, currentTelecast);
                            }
                        }
                    }
                    // Output follows args order; an id with no telecast yields no row, and a
                    // repeated id yields a repeated row.
                    for (int i = 0; i < args.length; i++) {
                        Telecast currentTelecast = resultMap.get(Long.parseLong(args[i]));
                        if (currentTelecast != null) {
                            TelecastImage image = currentTelecast.getImage(TelecastImage.Profile.IMAGE);
                            String imageLocation = image != null ? image.location : null;
                            int viewsCount = currentTelecast.viewsCount;
                            String title = data.getChannelTitle(currentTelecast.channel.channelId);
                            // The denied column is always 0 here, and the channel title comes from
                            // data rather than from the telecast.
                            telecastItemCursor.addRow(
                                    currentTelecast.id, currentTelecast.date.toSeconds(), currentTelecast.duration,
                                    currentTelecast.title, imageLocation, title,
                                    currentTelecast.channel.channelId, 0, viewsCount, currentTelecast.description);
                        }
                    }
                }

                // update on this URI only calls notifyChange, which makes this cursor requery and
                // fetch fresh current telecasts.
                telecastItemCursor.setNotificationUri(getContext().getContentResolver(), uri);

                cursor = telecastItemCursor;
                break;
            }
            case URI_LAST_CHANNEL: {
                // Returns at most one row holding the cnId the player should open.
                String[] columns = new String[]{"cn_id"};

                MatrixCursor channelCursor = new MatrixCursorEx(columns);

                List<Channel> channels = null;

                try {
                    channels = data.getChannels();
                } catch (Exception e) {
                }

                final List<Long> blockedChannels = loadBlockedChannels(kidsMode);

                if (blockedChannels.size() > 0) {
                    if (channels != null)
                        channels = filterChannels(blockedChannels, channels);
                }

                final Context context = getContext();
                // The preferences file name is built from two parts joined by "_", giving
                // "SimplePlayerFragment_last_watched_channel"; it must match the name the writer
                // of these values uses.
                SharedPreferences prefs = context.getSharedPreferences("SimplePlayerFragment" + "_" + "last_watched_channel", Context.MODE_PRIVATE);

                long id;

                // Kids mode keeps its own last channel under a separate key, so switching modes
                // does not carry the last channel across; a missing key yields 0.
                if (kidsMode) {
                    id = prefs.getLong("child_cnId", 0L);
                } else {
                    id = prefs.getLong("cnId", 0L);
                }

                boolean isFound = false;

                if (channels != null) {
                    for (Channel channel : channels) {
                        // The loop scans the whole list even after a match; it only sets a flag.
                        if (channel.cnId == id) isFound = true;
                    }
                    // The stored id is returned only if it survived blocking. Example: stored id
                    // 42 with channels [10, 42] returns 42; with channels [10, 11] it falls back
                    // to 10; with an empty or failed list no row is added.
                    if (isFound) {
                        channelCursor.addRow(new Object[]{id});
                    } else if (!channels.isEmpty()) {
                        channelCursor.addRow(new Object[]{channels.get(0).cnId});
                    }
                }

                cursor = channelCursor;
                break;
            }
            case URI_DATES: {
                String[] columns = new String[]{"_id", "cn_id", "year", "month", "day", "timezone"};

                MatrixCursor dates = new MatrixCursorEx(columns);

                long channelId = ContentUris.parseId(uri);
                String param = uri.getQueryParameter("territoryId");
                // A missing territoryId query parameter means territory 0; a non-numeric one
                // throws NumberFormatException before the try.
                long territoryId = param != null ? Long.parseLong(param) : 0L;

                try {
                    List<DateTime> response = data.getChannelDates(channelId, territoryId);

                    if (response != null) {
                        for (DateTime date : response) {
                            // Every row has _id 0, so clients must not rely on _id to tell dates
                            // apart.
                            dates.addRow(new Object[]{0, channelId, date.year, date.month, date.day, date.timezone});
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                cursor = dates;
                break;
            }
            case URI_SCHEDULE: {
                ScheduleItemCursor scheduleItemCursor = new ScheduleItemCursor();

                List<String> pathSegments = uri.getPathSegments();
                // The path is "schedule/<date>/<channelId>", so the last segment is the channel id
                // and the one before it the date text.
                long channelId = Long.parseLong(pathSegments.get(pathSegments.size() - 1));
                String param = uri.getQueryParameter("territoryId");
                long territoryId = param != null ? Long.parseLong(param) : 0L;
                String dateStr = pathSegments.get(pathSegments.size() - 2);

                try {
                    Calendar day = Utils.getCalendar(dateStr);
                    List<Telecast> response = data.getChannelSchedule(channelId, day, territoryId);
                    if (response != null) {
                        // Seconds since the epoch, the same unit as telecast.date.toSeconds() and
                        // duration.
                        long now = System.currentTimeMillis() / 1000;
                        for (Telecast telecast : response) {
                            long itemTimestamp = telecast.date.toSeconds();
                            // Both bounds are strict. Example: start 1000 and duration 600 is
                            // actual at now 1300 (1000 < 1300 and 1600 > 1300) but not at now 1600
                            // or now 1000.
                            boolean isActual = itemTimestamp < now && (itemTimestamp + telecast.duration) > now;
                            String title = data.getChannelTitle(telecast.channel.channelId);

                            // The second argument true is passed for every row; the final column
                            // only records whether any location info came back, not the location
                            // itself.
                            TelecastLocationInfo locationInfo = data.getTelecastLocations(telecast.id, true);
                            scheduleItemCursor.addRow(telecast.id, telecast.channel.channelId, title, itemTimestamp, telecast.duration, telecast.title, isActual, locationInfo != null);
                        }
                    }
                } catch (Exception e) {
                    // An unparsable date or a failed fetch leaves the cursor with whatever rows
                    // were added before the exception.
                    ThrowableExtension.printStackTrace(e);
                }

                scheduleItemCursor.setNotificationUri(getContext().getContentResolver(), uri);

                cursor = scheduleItemCursor;
                break;
            }
            case URI_SCHEDULE_ITEM: {
                String[] columns = new String[]{"_id", "data"};

                MatrixCursor scheduleItem = new MatrixCursorEx(columns);

                // The telecast id is the last path segment.
                long id = ContentUris.parseId(uri);

                Telecast telecast = null;
                try {
                    telecast = data.getTelecastItem(id);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                if (telecast != null) {
                    // The whole telecast travels as JSON in the data column; clients deserialize
                    // it themselves.
                    scheduleItem.addRow(new Object[]{telecast.id, telecast.toJson()});
                }

                cursor = scheduleItem;
                break;
            }
            case URI_SCHEDULE_ITEM_BY_TIME: {
                String[] columns = new String[]{"_id", "data"};

                MatrixCursor scheduleItem = new MatrixCursorEx(columns);

                // The cnId query parameter is required: if it is missing, Long.parseLong receives
                // null and throws NumberFormatException out of query.
                long cnId = Long.parseLong(uri.getQueryParameter("cnId"));
                String param = uri.getQueryParameter("territoryId");
                long territoryId = param != null ? Long.parseLong(param) : 0L;

                // For "schedule/time/#" the trailing number is the point in time, passed through
                // unchanged to getTelecastItemByTime.
                long time = ContentUris.parseId(uri);

                try {
                    Telecast telecast = data.getTelecastItemByTime(cnId, time, territoryId);

                    if (telecast != null) {
                        scheduleItem.addRow(new Object[]{telecast.id, telecast.toJson()});
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                cursor = scheduleItem;
                break;
            }
            case URI_SCHEDULE_LOCATIONS: {
                String[] columns = new String[]{"_id", "location", "contractor_id", "status", "ad_tags"};

                MatrixCursor locations = new MatrixCursorEx(columns);

                long telecastId = ContentUris.parseId(uri);

                try {
                    // Starts empty and has its own try, so a failure to load the telecast for its
                    // ad tags still lets the location row below be returned.
                    String adTags = "";
                    try {
                        adTags = formattedAdTags(data.getTelecastItem(telecastId));
                    } catch (Exception e) {
                    }

                    // This call passes only the telecast id; the URI_SCHEDULE branch calls the
                    // two-argument form with true.
                    TelecastLocationInfo info = data.getTelecastLocations(telecastId);
                    if (info != null && info.location != null) {
                        String location = info.location;
                        // Ad targeting parameters are appended to the playback location only when
                        // the location info asks for them.
                        if (info.adTargeting)
                            location = Utils.appendAdTargetingParams(getContext(), location);
                        // One row at most, with _id 0; status is sent as its toString form.
                        locations.addRow(new Object[]{0, location, info.contractorId, info.status.toString(), adTags});
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                cursor = locations;
                break;
            }
            case URI_CHANNELS_LOCATIONS: {
                // "allowed-till" contains a hyphen, so clients must look the column up by this
                // exact name.
                String[] columns = new String[]{"_id", "title", "location", "has_timeshift", "crop_x", "crop_y", "access", "allowed-till", "territory_id", "contractor_id", "aspect_w", "aspect_h", "source_uri", "ad_tags"};

                MatrixCursor locations = new MatrixCursorEx(columns);

                long channelId = ContentUris.parseId(uri);

                try {
                    List<MediaLocation> response = data.getChannelLocations(channelId);
                    if (response != null) {
                        String adTags = "";
                        try {
                            // Territory 0 is passed here; a failure to load the telecast only
                            // leaves adTags empty, while the location rows are still added.
                            Telecast telecast = data.getCurrentTelecast(channelId, 0L);
                            adTags = formattedAdTags(telecast);
                        } catch (Exception e) {
                        }

                        for (MediaLocation location : response) {
                            // Each location gets its own copy of the URL so the ad targeting
                            // parameters are appended per location.
                            String mLocation = location.mLocation;

                            if (location.adTargeting)
                                mLocation = Utils.appendAdTargetingParams(getContext(), mLocation);

                            // has_timeshift is sent as 1 or 0, access as its toString form, and
                            // the same adTags string is repeated on every row.
                            locations.addRow(new Object[]{location.channelId, location.title, mLocation,
                                    location.hasTimeshift ? 1 : 0, location.cropX, location.cropY,
                                    location.mAccess.toString(), location.allowedTill, location.territoryId,
                                    location.contractorId, location.aspectW, location.aspectH, location.sourceUri, adTags});
                        }
                    }
                } catch (Exception ignored) {
                }

                cursor = locations;
                break;
            }
            case URI_CHANNELS_NEXT: {
                // Only the exact selection "favourite" restricts stepping to favourite channels;
                // any other value, including null, steps through all channels.
                boolean favouriteOnly = "favourite".equals(selection);
                long channelId = ContentUris.parseId(uri);
                ChannelCursor channelCursor = new ChannelCursor();

                try {
                    // If getNextChannel throws, the cursor stays empty; a null result also adds no
                    // row.
                    populateChannelCursor(channelCursor, data.getNextChannel(channelId, favouriteOnly), true);
                } catch (Exception ignored) {
                }

                channelCursor.setNotificationUri(getContext().getContentResolver(), uri);

                cursor = channelCursor;
                break;
            }
            case URI_CHANNELS_PREV: {
                boolean favouriteOnly = "favourite".equals(selection);
                long channelId = ContentUris.parseId(uri);
                ChannelCursor channelCursor = new ChannelCursor();

                try {
                    // Mirrors the next-channel branch with getPrevChannel, including the fetched
                    // current telecast.
                    populateChannelCursor(channelCursor, data.getPrevChannel(channelId, favouriteOnly), true);
                } catch (Exception ignored) {
                }

                channelCursor.setNotificationUri(getContext().getContentResolver(), uri);

                cursor = channelCursor;
                break;
            }
            case URI_NAVIGATION_ITEMS: {
                String[] columns = new String[]{"_id", "prev_telecast", "next_telecast"};

                MatrixCursor navigationCursor = new MatrixCursorEx(columns);

                long channelId = ContentUris.parseId(uri);
                // A zero channel id produces an empty cursor without touching the telecast
                // parameter.
                if (channelId > 0) {
                    String telecastIdStr = uri.getQueryParameter("telecast");
                    // The "telecast" query parameter must be present and numeric, because it is
                    // parsed outside the try and a failure would propagate out of query.
                    long telecastId = Long.valueOf(telecastIdStr);
                    try {
                        Telecast[] items = data.getNavigationItems(channelId, telecastId);
                        // getNavigationItems returns two slots, previous first and next second;
                        // either may be null, which becomes a null column.
                        Telecast prev = items[0];
                        Telecast next = items[1];
                        // _id carries the telecast id as the original string from the query
                        // parameter.
                        navigationCursor.addRow(new Object[]{telecastIdStr, prev != null ? prev.toJson() : null, next != null ? next.toJson() : null});
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                cursor = navigationCursor;
                break;
            }
            case URI_CONTRACTOR: {
                String[] columns = new String[]{"_id", "name", "brand_name", "image", "private_office_uri"};

                MatrixCursor contractor = new MatrixCursorEx(columns);

                long contractorId = ContentUris.parseId(uri);

                // getContractor is called without a catch, so an exception it throws reaches the
                // caller.
                Contractor response = data.getContractor(contractorId);
                if (response != null) {
                    // Only the square solid image profile is used; a contractor without one gets a
                    // null image column.
                    ContractorImage image = response.getImage(ContractorImage.ProfileType.SQUARE_SOLID);
                    String imageUrl = image != null ? image.getUrl() : null;
                    contractor.addRow(new Object[]{response.contractorId, response.name, response.brandName, imageUrl, response.privateOfficeURL});
                }

                cursor = contractor;
                break;
            }
            case URI_OWN_CONTRACTOR: {
                String[] columns = new String[]{"_id", "name", "brand_name", "image", "private_office_uri"};

                MatrixCursor contractor = new MatrixCursorEx(columns);

                try {
                    // The contractor comes from the location lookup in ServiceLocator rather than
                    // from data; a response without a contractor yields an empty cursor.
                    WhereAmI response = ServiceLocator.getWhereAmI(getContext());
                    if (response != null && response.contractor != null) {
                        Contractor c = response.contractor;
                        ContractorImage image = c.getImage(ContractorImage.ProfileType.SQUARE_SOLID);
                        String imageUrl = image != null ? image.getUrl() : null;
                        contractor.addRow(new Object[]{c.contractorId, c.name, c.brandName, imageUrl, c.privateOfficeURL});
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                cursor = contractor;
                break;
            }
            case URI_CONTENT_PROVIDERS: {
                String[] columns = new String[]{"_id", "name", "brand_name", "image", "private_office_uri"};

                MatrixCursor contractor = new MatrixCursorEx(columns);

                try {
                    // Only contractors offering the iptv service are considered.
                    List<Contractor> response = ServiceLocator.contractorsByService(getContext(), Service.Type.iptv);

                    for (Contractor p : response) {
                        // A contractor is listed only if it has a private office URL and supports
                        // the office idiom of the current device type, TV or mobile.
                        if (p.privateOfficeURL != null) {
                            Contractor.SupportedOfficeIdioms idiom = Contractor.SupportedOfficeIdioms.MOBILE;
                            if (Utils.isTV()) {
                                idiom = Contractor.SupportedOfficeIdioms.TV;
                            }

                            if (p.supportedOfficeIdioms.contains(idiom)) {
                                ContractorImage image = p.getImage(ContractorImage.ProfileType.SQUARE_SOLID);
                                String imageUrl = image != null ? image.getUrl() : null;

                                contractor.addRow(new Object[]{p.contractorId, p.name, p.brandName, imageUrl, p.privateOfficeURL});
                            }
                        }
                    }
                } catch (Exception e) {
                    // Logged instead of printed, so a failed lookup returns whatever rows were
                    // already added.
                    Log.e("TvContentProvider", "Unable to get contractors", e);
                }

                cursor = contractor;
                break;
            }
            case URI_CHANNEL_BY_NUMBER: {
                // The last segment is truncated to int; values above Integer.MAX_VALUE wrap
                // around.
                Integer channelNumber = (int) ContentUris.parseId(uri);
                // selection is passed through unchanged to getChannelByNumber, and this call is
                // not wrapped in a try.
                Channel channel = data.getChannelByNumber(channelNumber, selection);

                ChannelCursor channelCursor = new ChannelCursor();
                // A missing channel produces an empty cursor; true fetches the current telecast
                // and channel info.
                populateChannelCursor(channelCursor, channel, true);
                channelCursor.setNotificationUri(getContext().getContentResolver(), uri);

                cursor = channelCursor;
                break;
            }
            case URI_USER_PIN_CODE: {
                String[] columns = new String[]{"pincode"};

                MatrixCursor pinCodeCursor = new MatrixCursorEx(columns);

                try {
                    String pinCode = data.getPinCode();
                    // No row is added when no PIN code is stored, so clients can test getCount()
                    // for zero.
                    if (pinCode != null)
                        pinCodeCursor.addRow(new Object[]{pinCode});
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                cursor = pinCodeCursor;
                break;
            }
            case URI_RUBRICATOR: {
                String[] columns = new String[]{"_id", "data"};

                MatrixCursor rubricatorCursor = new MatrixCursorEx(columns);

                try {
                    Rubricator response = data.getRubricator();
                    if (response != null) {
                        // The full rubricator is a single JSON row with _id 0.
                        rubricatorCursor.addRow(new Object[]{0, response.toJson()});
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                // This is the URI the URI_CHANNELS branch notifies when data.rubricatorIsValid()
                // returns false, which makes open rubricator cursors requery it.
                rubricatorCursor.setNotificationUri(getContext().getContentResolver(), uri);

                cursor = rubricatorCursor;
                break;
            }
            case URI_RUBRICATOR_ITEM: {
                long id = ContentUris.parseId(uri);
                String[] columns = new String[]{"_id", "data"};
                MatrixCursor rubricCursor = new MatrixCursorEx(columns);
                // An id equal to RUBRICATOR_ID_ERROR yields an empty cursor without contacting
                // data.
                if (id != TvContentProvider.RUBRICATOR_ID_ERROR) {
                    try {
                        Rubric rubric = data.getRubricInfo(id);
                        if (rubric != null) {
                            // A new Gson instance serializes the rubric; the row _id is the
                            // requested id.
                            rubricCursor.addRow(new Object[]{id, new Gson().toJson(rubric)});
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                cursor = rubricCursor;
                break;
            }
            case URI_RUBRICATOR_ITEMS: {
                long id = ContentUris.parseId(uri);
                // The rubric_options query parameter is passed through raw, possibly null.
                String options = uri.getQueryParameter("rubric_options");
                TelecastItemCursor telecastItemCursor = new TelecastItemCursor();

                if (id != TvContentProvider.RUBRICATOR_ID_ERROR) {
                    try {
                        TvContentProviderData.RubricTelecastCacheObj obj;
                        // The selection "more" requests the next page through getMoreRubricItems;
                        // anything else requests the first page.
                        if (selection != null && selection.equals("more")) {
                            obj = data.getMoreRubricItems(id, options);
                        } else {
                            obj = data.getRubricItems(id, options);
                        }
                        List<Telecast> telecasts = obj.telecasts;
                        // Replaces the empty cursor created above; if anything throws before this
                        // point, the empty cursor is returned instead.
                        telecastItemCursor = buildCursorFromTelecast(telecasts, getCachedLocations(telecasts));
                        // The no_more_data extra tells paging clients to stop asking for "more".
                        if (obj.noMoreData) {
                            Bundle errorBundle = new Bundle();
                            errorBundle.putBoolean("no_more_data", true);
                            telecastItemCursor.setExtras(errorBundle);
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                telecastItemCursor.setNotificationUri(getContext().getContentResolver(), uri);
                cursor = telecastItemCursor;
                break;
            }
            case URI_RUBRICATOR_SEARCH_ITEMS: {
                long id = ContentUris.parseId(uri);
                String options = uri.getQueryParameter("rubric_options");
                List<Cursor> cursors = new ArrayList<>();

                List<Telecast> telecasts = null;
                List<Channel> channels = null;
                Bundle errorBundle = null;

                if (id != TvContentProvider.RUBRICATOR_ID_ERROR) {
                    try {
                        // The third argument is fixed at 100 for this branch; channels are read
                        // from the same result object as telecasts.
                        TvContentProviderData.RubricTelecastCacheObj obj = data.getRubricItems(id, options, 100);
                        telecasts = obj.telecasts;
                        channels = obj.channels;
                        // The extra is built only after a successful load and always marks the
                        // result as complete, since this branch never pages.
                        errorBundle = new Bundle();
                        errorBundle.putBoolean("no_more_data", true);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                // Each non-empty section is preceded by a header row
                ChannelCursor channelCursor = new ChannelCursor();
                if (channels != null) {
                    for (Channel channel : channels) {
                        populateChannelCursor(channelCursor, channel, false);
                    }

                    // The section header is a separate one-row cursor with only _id and title
                    // columns, added only when at least one channel row exists.
                    if (channelCursor.getCount() > 0) {
                        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "title"});
                        // The header title is taken from an app string resource by its numeric id.
                        String title = getContext().getResources().getString(2131624218);
                        matrixCursor.addRow(new Object[]{0, title});
                        cursors.add(matrixCursor);
                    }
                }
                // The channel cursor is added even when empty, so the merged cursor always
                // contains it.
                cursors.add(channelCursor);

                // buildCursorFromTelecast accepts null, so a failed load still produces an empty
                // telecast cursor.
                TelecastItemCursor telecastItemCursor = buildCursorFromTelecast(telecasts, getCachedLocations(telecasts));
                // The telecast header depends on rows that survived filtering, not only on the raw
                // list. Example: 2 channels and 0 kept telecasts produce header, 2 channel rows
                // and an empty telecast cursor, 3 rows in all.
                if (telecasts != null && telecasts.size() > 0 && telecastItemCursor.getCount() > 0) {
                    MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "title"});
                    String title = getContext().getResources().getString(2131624221);
                    matrixCursor.addRow(new Object[]{0, title});
                    cursors.add(matrixCursor);
                }
                cursors.add(telecastItemCursor);

                Cursor[] cursorsArgs = new Cursor[cursors.size()];
                cursors.toArray(cursorsArgs);
                // The merged cursor concatenates the parts in list order: channel header,
                // channels, telecast header, telecasts.
                MergeCursorEx cursorEx = new MergeCursorEx(cursorsArgs);
                // No extra is attached when the id was RUBRICATOR_ID_ERROR or the load failed.
                if (errorBundle != null) {
                    cursorEx.setExtras(errorBundle);
                }
                cursor = cursorEx;
                break;
            }
            case URI_RELATED_RUBRICATOR_ITEMS: {
                long id = ContentUris.parseId(uri);
                String[] columns = new String[]{"_id", "data"};
                MatrixCursor relatedRubricsCursor = new MatrixCursorEx(columns);
                if (id != TvContentProvider.RUBRICATOR_ID_ERROR) {
                    try {
                        List<Rubric> rubrics = data.getRelatedRubrics(id);
                        if (rubrics != null) {
                            for (Rubric rubric : rubrics) {
                                // Each related rubric gets its own row, keyed by the rubric's own
                                // id.
                                relatedRubricsCursor.addRow(new Object[]{rubric.id, new Gson().toJson(rubric)});
                            }
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                cursor = relatedRubricsCursor;
                break;
            }
            default:
                // Raised for every Uri the matcher does not map to a code handled in this switch,
                // including patterns handled only by insert, update or delete, such as
                // "clear_cache".
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d("TvContentProvider", "insert, " + uri.toString());

        // Returned unchanged on success; the playlist and favourite branches replace it with null
        // on failure.
        Uri result = uri;
        switch (uriMatcher.match(uri)) {
            case URI_PLAYLISTS: {
                boolean success = false;
                try {
                    // The ContentValues are passed to data as they are; this class does not
                    // validate them.
                    success = data.addUserPlaylist(values);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                if (success) {
                    // Channel caches are invalidated because a new playlist can change the channel
                    // list; false is passed here, while clear_cache passes true.
                    data.invalidate(false);
                    Uri channelsUri = TvContentProviderContract.channels();
                    getContext().getContentResolver().notifyChange(channelsUri, null);

                    Uri last_channels = new Uri.Builder()
                            .scheme("content")
                            .authority("ru.cn.api.tw")
                            .appendPath("last_channels")
                            .build();
                    getContext().getContentResolver().notifyChange(last_channels, null);

                    // The playlists URI is notified last, after the channel lists, so playlist
                    // observers reload too.
                    getContext().getContentResolver().notifyChange(uri, null);
                } else {
                    result = null;
                }
                break;
            }
            case URI_FAVOURITE_CHANNEL: {
                long channelId = ContentUris.parseId(uri);

                boolean success = false;
                try {
                    success = data.addFavouriteChannel(channelId);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // No invalidate here: favourites change only the favourite flags and the ordering,
                // so the channel and last_channels cursors are simply notified to requery.
                if (success) {
                    Uri channelsUri = TvContentProviderContract.channels();
                    getContext().getContentResolver().notifyChange(channelsUri, null);

                    Uri last_channels = new Uri.Builder()
                            .scheme("content")
                            .authority("ru.cn.api.tw")
                            .appendPath("last_channels")
                            .build();

                    getContext().getContentResolver().notifyChange(last_channels, null);
                } else {
                    result = null;
                }
                break;
            }
            case URI_USER_PIN_CODE: {
                // The PIN code is read from the "pin_code" key; the result stays the input URI
                // even if saving fails.
                String pinCode = values.getAsString("pin_code");
                try {
                    data.addPinCode(pinCode);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Wrong URI: " + uri);
            }
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d("TvContentProvider", "delete, " + uri.toString());

        int rowsCount = 0;
        String title;
        switch (uriMatcher.match(uri)) {
            case URI_PLAYLISTS: {
                // The playlist title is the first selection argument, so selectionArgs must be
                // non-null and non-empty.
                title = selectionArgs[0];
                boolean deleted = false;
                try {
                    deleted = data.delUserPlaylist(title);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // Notifications and invalidation happen only when a playlist was actually removed.
                if (deleted) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    data.invalidate(false);
                    Uri channelsUri = TvContentProviderContract.channels();
                    getContext().getContentResolver().notifyChange(channelsUri, null);

                    Uri last_channels = new Uri.Builder()
                            .scheme("content")
                            .authority("ru.cn.api.tw")
                            .appendPath("last_channels")
                            .build();

                    getContext().getContentResolver().notifyChange(last_channels, null);
                }
                // Reports 1 whether or not a playlist was deleted, unlike the favourite branch.
                rowsCount = 1;
                break;
            }
            case URI_FAVOURITE_CHANNEL: {
                long channelId = ContentUris.parseId(uri);

                boolean deleted = false;
                try {
                    deleted = data.delFavouriteChannel(channelId);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                if (deleted) {
                    // 1 only when the favourite existed and was removed; otherwise 0 is returned
                    // and nothing is notified.
                    rowsCount = 1;

                    Uri channelsUri = TvContentProviderContract.channels();
                    getContext().getContentResolver().notifyChange(channelsUri, null);

                    Uri last_channels = new Uri.Builder()
                            .scheme("content")
                            .authority("ru.cn.api.tw")
                            .appendPath("last_channels")
                            .build();

                    getContext().getContentResolver().notifyChange(last_channels, null);
                }
                break;
            }
            case URI_CLEAR_CACHE: {
                // true is passed here, unlike the playlist paths, which pass false.
                data.invalidate(true);
                // Besides the data caches, the ad manager is flagged for an update and the cached
                // location lookup result in ServiceLocator is dropped, so the next
                // URI_OWN_CONTRACTOR query asks again.
                AdsManager.setNeedsUpdate();
                ServiceLocator.clearWhereAmI();

                Uri channelsUri = TvContentProviderContract.channels();
                getContext().getContentResolver().notifyChange(channelsUri, null);

                Uri last_channels = new Uri.Builder()
                        .scheme("content")
                        .authority("ru.cn.api.tw")
                        .appendPath("last_channels")
                        .build();

                getContext().getContentResolver().notifyChange(last_channels, null);

                // Always 1, since the cache clear is not conditional.
                rowsCount = 1;
                break;
            }
            default: {
                throw new IllegalArgumentException("Wrong URI: " + uri);
            }
        }
        return rowsCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d("TvContentProvider", "update, " + uri.toString());

        String title;
        switch (uriMatcher.match(uri)) {
            case URI_PLAYLISTS: {
                boolean updated = false;
                // The playlist to update is named by the first selection argument; only the
                // playlists URI is notified, not the channel lists.
                title = selectionArgs[0];
                try {
                    updated = data.updateUserPlaylist(title, values);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                if (updated) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            }
            case URI_CHANNELS: {
                // Any update on the channels URI forces the channel data to be refreshed on the
                // next read.
                data.invalidate(false);

                // With selection "contractor" and a contractor id as the first argument, data is
                // told to skip the server-side cache once for that contractor. Example: selection
                // "contractor" with args ["12"] calls preventServerCacheOnce(12).
                if ("contractor".equals(selection)
                        && selectionArgs != null && selectionArgs.length > 0) {
                    long contractorId = Long.parseLong(selectionArgs[0]);
                    data.preventServerCacheOnce(contractorId);
                }

                Uri last_channels = new Uri.Builder()
                        .scheme("content")
                        .authority("ru.cn.api.tw")
                        .appendPath("last_channels")
                        .build();

                getContext().getContentResolver().notifyChange(uri, null);
                getContext().getContentResolver().notifyChange(last_channels, null);
                break;
            }
            case URI_CHANNELS_CURR_TCS: {
                // No data is changed; the notification alone makes open current-telecast cursors
                // requery.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            default: {
                throw new IllegalArgumentException("Wrong URI: " + uri);
            }
        }
        // Always 1 for handled URIs, whether or not the playlist update succeeded.
        return 1;
    }

    private String formattedAdTags(Telecast telecast) {
        // Joins the telecast's ad tags with commas, e.g. tags ["a", "b"] give "a,b"; a null
        // telecast or a null tag list gives an empty string.
        return telecast != null && telecast.adTags != null ? TextUtils.join(",", telecast.adTags) : "";
    }

    /**
     * Builds telecast rows, keeping only telecasts that are running on a channel present in the
     * channel cache or that have ended and have cached location info; locations must be non-null.
     */
    private TelecastItemCursor buildCursorFromTelecast(List<Telecast> telecasts, LongSparseArray<TelecastLocationInfo> locations) {
        TelecastItemCursor telecastItemCursor = new TelecastItemCursor();

        if (telecasts != null) {
            long now = System.currentTimeMillis() / 1000;
            for (Telecast telecast : telecasts) {
                // Seconds elapsed since the telecast started; negative before the start.
                long elapsed = now - telecast.date.toSeconds();

                TelecastLocationInfo info = locations.get(telecast.id);
                boolean noStarted = elapsed < 0;
                // ended and running are both strict, so at the exact end neither holds. Example:
                // start 1000 and duration 600 give elapsed 300 at now 1300 (running), 700 at now
                // 1700 (ended), and 600 at now 1600 (neither, so the row is skipped).
                boolean ended = elapsed > telecast.duration;
                boolean running = elapsed < telecast.duration;
                // Only the channel cache is consulted, so a running telecast of a channel not yet
                // loaded is left out.
                boolean hasChannel = data.getChannelFromCache(telecast.channel.channelId) != null;
                boolean hasInfo = info != null;

                // Keep running telecasts of known channels and finished telecasts with a record
                if ((!noStarted && running && hasChannel) || (ended && hasInfo)) {
                    String channelTitle = data.getChannelTitle(telecast.channel.channelId);
                    long channelId = telecast.channel.channelId;
                    // Access restriction is not reported
                    boolean denied = false;
                    TelecastImage image = telecast.getImage(TelecastImage.Profile.IMAGE);
                    String imageLocation = image != null ? image.location : null;
                    int viewsCount = telecast.viewsCount;
                    // Column order matches the call in the URI_CHANNELS_CURR_TCS branch; the
                    // denied column here is always 0.
                    telecastItemCursor.addRow(telecast.id, telecast.date.toSeconds(), telecast.duration, telecast.title,
                            imageLocation, channelTitle, channelId, denied ? 1 : 0, viewsCount, telecast.description);
                }
            }
        }

        return telecastItemCursor;
    }

    /**
     * Collects the telecast ids in list order and asks data for the location info already cached
     * for them; null input gives an empty array without calling data.
     */
    private LongSparseArray<TelecastLocationInfo> getCachedLocations(List<Telecast> telecasts) {
        if (telecasts == null)
            return new LongSparseArray<>();

        long[] ids = new long[telecasts.size()];
        for (int i=0; i<telecasts.size(); i++) {
            ids[i] = telecasts.get(i).id;
        }
        return data.getCachedLocations(ids);
    }

    /**
     * Adds one row for a non-null channel and nothing for null. With needCurrentTelecast true,
     * channel info and the current telecast are fetched in separate try blocks, so one can fail
     * while the other is still used; with false, only stored values are read.
     */
    private void populateChannelCursor(ChannelCursor cursor, Channel channel, boolean needCurrentTelecast) {
        if (channel != null) {
            ChannelInfo info = null;
            Telecast currentTelecast = null;
            // The first location supplies the territory for both lookups, so a channel with an
            // empty location list would throw here.
            long territoryId = channel.locations.get(0).territoryId;

            if (needCurrentTelecast) {
                try {
                    info = data.getChannelInfo(channel.cnId, territoryId);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                try {
                    currentTelecast = data.getCurrentTelecast(channel.cnId, territoryId);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else {
                info = data.getStoredChannelInfo(channel.cnId, territoryId);
                // The third argument is true for list rows, while the current-telecasts branch
                // passes false.
                currentTelecast = data.getStoredCurrentTelecast(channel.cnId, territoryId, true);
            }

            boolean isFavouriteChannel = false;

            try {
                // A failed favourite check leaves the flag false rather than dropping the row.
                isFavouriteChannel = data.isFavourite(channel.cnId);
            } catch (Exception ignored) {
            }

            cursor.addRow(channel, info, currentTelecast, isFavouriteChannel);
        }
    }

    /**
     * Returns a new list without channels whose cnId is in exclude, or the same list when exclude
     * is empty. Example: exclude [5] and channels with cnIds [1, 5, 9] give [1, 9]; List.contains
     * makes the cost proportional to the product of both sizes.
     */
    private List<Channel> filterChannels(final List<Long> exclude, List<Channel> channels) {
        if (exclude.size() > 0) {
            return Stream.of(channels).filter(channel -> !exclude.contains(channel.cnId)).toList();
        }
        return channels;
    }

    /**
     * Returns the cnIds blocked for kids mode, read from the "cnId" column of the blocked-channel
     * provider; outside kids mode it returns an empty list without any query.
     */
    private List<Long> loadBlockedChannels(boolean kidsMode) {
        List<Long> result;
        if (kidsMode) {
            result = new ArrayList<>();
            if (result.size() > 0) result.clear();
            Uri uri = BlockedChannelProviderContract.blockedChannelsUri();
            Cursor cursor = null;
            try {
                // A query into another content provider, made while this provider's query holds
                // its lock.
                cursor = getContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        result.add(cursor.getLong(cursor.getColumnIndex("cnId")));
                        cursor.moveToNext();
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a row throws.
                if (cursor != null) cursor.close();
            }
        } else {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Codes returned by uriMatcher for each pattern registered in onCreate; they must stay unique,
     * and each one is handled only by the switch cases that name it.
     */
    private static final int URI_PLAYLISTS = 1;
    private static final int URI_CHANNELS = 2;
    private static final int URI_LAST_CHANNELS = 3;
    private static final int URI_CHANNEL = 4;
    private static final int URI_CHANNELS_LOCATIONS = 5;
    private static final int URI_CHANNELS_NEXT = 6;
    private static final int URI_CHANNELS_PREV = 7;
    private static final int URI_DATES = 8;
    private static final int URI_SCHEDULE = 9;
    private static final int URI_SCHEDULE_ITEM = 10;
    private static final int URI_SCHEDULE_ITEM_BY_TIME = 11;
    private static final int URI_SCHEDULE_LOCATIONS = 12;
    private static final int URI_CLEAR_CACHE = 13;
    private static final int URI_FAVOURITE_CHANNEL = 14;
    private static final int URI_CONTRACTOR = 15;
    private static final int URI_OWN_CONTRACTOR = 16;
    private static final int URI_CHANNEL_BY_NUMBER = 17;
    private static final int URI_USER_PIN_CODE = 18;
    private static final int URI_RUBRICATOR = 19;
    private static final int URI_RUBRICATOR_ITEM = 20;
    private static final int URI_RUBRICATOR_ITEMS = 21;
    private static final int URI_RUBRICATOR_SEARCH_ITEMS = 22;
    private static final int URI_RELATED_RUBRICATOR_ITEMS = 23;
    private static final int URI_CHANNELS_CURR_TCS = 24;
    private static final int URI_NAVIGATION_ITEMS = 25;
    private static final int URI_LAST_CHANNEL = 26;
    private static final int URI_CONTENT_PROVIDERS = 27;

    /**
     * Rubric id that the rubricator branches treat as no rubric, returning an empty cursor without
     * calling data.
     */
    private static final long RUBRICATOR_ID_ERROR = -1;
}
