package ru.cn.api.provider;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.annimon.stream.Stream;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import ru.cn.api.BaseAPI;
import ru.cn.api.MediaChannelComparator;
import ru.cn.api.ServiceLocator;
import ru.cn.api.authorization.Account;
import ru.cn.api.authorization.AccountStorage;
import ru.cn.api.catalogue.replies.CatalogueItem;
import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.catalogue.replies.Rubricator;
import ru.cn.api.catalogue.replies.SelectionPage;
import ru.cn.api.catalogue.retrofit.CatalogueApi;
import ru.cn.api.experiments.ExperimentsManager;
import ru.cn.api.iptv.ChannelsM3UParser;
import ru.cn.api.iptv.IptvLoader;
import ru.cn.api.iptv.MediaLocation;
import ru.cn.api.medialocator.replies.Location;
import ru.cn.api.medialocator.replies.Rip;
import ru.cn.api.medialocator.replies.RipPart;
import ru.cn.api.medialocator.replies.SourceReply;
import ru.cn.api.medialocator.replies.SourcesReply;
import ru.cn.api.medialocator.retrofit.MediaLocatorApi;
import ru.cn.api.registry.Service;
import ru.cn.api.registry.replies.APIVersion;
import ru.cn.api.registry.replies.Contractor;
import ru.cn.api.registry.replies.Territory;
import ru.cn.api.registry.replies.WhereAmI;
import ru.cn.api.tv.TitlesRequest;
import ru.cn.api.tv.replies.ChannelInfo;
import ru.cn.api.tv.replies.ChannelInfoResponse;
import ru.cn.api.tv.replies.DateTime;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.api.tv.replies.TelecastsResponse;
import ru.cn.api.tv.retrofit.MediaGuideApi;
import ru.cn.api.userdata.UserData;
import ru.cn.api.userdata.elementclasses.BookmarkClass;
import ru.cn.api.userdata.elementclasses.CatalogueItemClass;
import ru.cn.api.userdata.replies.Element;
import ru.cn.statistics.TrackingApi;
import ru.cn.utils.KidsObject;
import ru.cn.utils.Logger;
import ru.cn.utils.Utils;
import ru.cn.utils.http.HttpException;
import ru.cn.utils.http.NetworkException;

/**
 * All cached state lives in instance fields, and only the log tag is static, so each instance
 * keeps its own caches.
 */
public class TvContentProviderData {

    /**
     * Tracks an expiry time for each cache name (channels, user_data, rubricator); deleting that
     * time makes the next refresh rebuild the cache.
     */
    private CacheUtils cacheUtils = new CacheUtils();
    private final Context context;

    /**
     * Holds the ids of favourite channels; buildFavouriteChannelsList walks channelsList, so the
     * favourites list follows channel order rather than the insertion order kept here.
     */
    private Set<Long> favouritesIds = new LinkedHashSet<>();
    /**
     * Keeps the user-data element saved for each favourite id so delFavouriteChannel can send the
     * same object back when removing it.
     */
    private LongSparseArray<CatalogueItemClass> favouriteObjects = new LongSparseArray<>();
    /**
     * Maps a playlist title to the guide channel id returned by infosByTitles; the channel rebuild
     * does not clear it, so a resolved title stays resolved across rebuilds.
     */
    private Map<String, Long> titleToIdMapping = new HashMap<>();

    /**
     * Holds every channel built by the last rebuild, keyed by cnId, including pornographic and
     * intersection channels and channels that the kids filter dropped from channelsList.
     */
    private LongSparseArray<Channel> channelsMap = new LongSparseArray<>();
    /**
     * After a rebuild this holds only regular channels, numbered from 1 in this order; HD channels
     * appear both here and in hdChannelsList.
     */
    private List<Channel> channelsList = new ArrayList<>();
    private List<Channel> pornoChannelsList = new ArrayList<>();
    private List<Channel> favouriteChannelsList = new ArrayList<>();
    private List<Channel> hdChannelsList = new ArrayList<>();
    private List<Channel> intersectionsChannelsList = new ArrayList<>();

    /**
     * Keeps the last successfully loaded locations for each service; getLocations falls back to
     * them when a reload fails.
     */
    private Map<Service, List<MediaLocation>> iptvLocations = new HashMap<>();

    /**
     * Maps a channel number to its channel, with one map per list, because each list is numbered
     * from 1 on its own.
     */
    private SparseArray<Channel> channelsNumberMap = new SparseArray<>();
    private SparseArray<Channel> intersectionsNumberMap = new SparseArray<>();
    private SparseArray<Channel> pornoNumberMap = new SparseArray<>();

    private Rubricator rubricatorCache = null;
    /**
     * Maps each rubric id, and each first-level subrubric id, to its Rubric; it is refilled
     * whenever the rubricator is reloaded.
     */
    private LongSparseArray<Rubric> rubricCache = new LongSparseArray<>();
    private LongSparseArray<List<Rubric>> relatedRubricCache = new LongSparseArray<>();
    /**
     * Channel info indexed by channel id and then by territory id; territory 0 is used for info
     * loaded without a territory.
     */
    private LongSparseArray<LongSparseArray<ChannelInfo>> channelsInfoMap = new LongSparseArray<>();
    /**
     * Schedules indexed by channel id and then by territory id; entries are created empty on first
     * access and are never removed.
     */
    private LongSparseArray<LongSparseArray<Schedule>> scheduleCache = new LongSparseArray<>();
    private LongSparseArray<Telecast> telecastsMap = new LongSparseArray<>();

    /**
     * Rubric selections indexed by rubric id and then by selection type, with each cache object
     * growing page by page.
     */
    private LongSparseArray<HashMap<String, RubricTelecastCacheObj>> rubricOptionTelecastsMap = new LongSparseArray<>();
    /**
     * Maps a telecast id to the recording location found for it; it is filled by the schedule,
     * rubric and navigation lookups.
     */
    private LongSparseArray<TelecastLocationInfo> telecastLocations = new LongSparseArray<>();
    /**
     * Maps a playlist URL to its title; null means the map has not been loaded yet, and each
     * mutator loads it before changing it.
     */
    private Map<String, String> userPlaylistsMap = null;
    /**
     * Holds contractor ids whose next playlist load should bypass the server cache; an id is
     * removed after one load call returns normally.
     */
    private Set<Long> ignoreServerCache = new HashSet<>();
    /**
     * A null value means the pin is not known yet, so getPinCode will ask the server.
     */
    private String pinCodeCache = null;

    private static String LOGTAG = "TvContentProviderData";

    public TvContentProviderData(Context context) {
        this.context = context;
    }

    /**
     * Creates the per-channel territory map on first use and then stores or replaces the info for
     * that territory; a later call for the same pair overwrites the earlier info.
     */
    private void _saveChannelInfo(ChannelInfo channelInfo, long territoryId) {
        LongSparseArray<ChannelInfo> owners = channelsInfoMap.get(channelInfo.channelId);

        if (owners == null) {
            owners = new LongSparseArray<>();

            channelsInfoMap.put(channelInfo.channelId, owners);
        }

        owners.put(territoryId, channelInfo);
    }

    /**
     * Returns true only when the contractor id is positive and that contractor's supported office
     * idioms include the current device kind, which is TV when Utils.isTV() is true and mobile
     * otherwise.
     */
    private boolean allowPurchases(long contractorId) {
        if (contractorId > 0) {
            Contractor contractor = ServiceLocator.getContractor(contractorId);

            return Utils.isTV() ? contractor.supportedOfficeIdioms.contains(Contractor.SupportedOfficeIdioms.TV) :
                    contractor.supportedOfficeIdioms.contains(Contractor.SupportedOfficeIdioms.MOBILE);
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the favourites list from channelsList, so a favourite that is not in channelsList,
     * such as a pornographic or intersection channel after a rebuild, does not appear in it.
     */
    private void buildFavouriteChannelsList() {
        favouriteChannelsList.clear();

        for (Channel ch : channelsList) {
            if (favouritesIds.contains(ch.cnId)) {
                favouriteChannelsList.add(ch);
            }
        }
    }

    /**
     * Picks the id in this order: the location's own channel id, then a guide id resolved from the
     * title, then a non-positive hash of the title, or of the location URL when the title is null.
     * For example, a hash of 12345 gives -12345 and a hash of -7 stays -7, so unresolved channels
     * never get a positive id, and later code skips ids of 0 or below for guide requests.
     */
    private long channelIdOfLocation(MediaLocation location) {
        long channelId;

        if (location.channelId != 0) {
            channelId = location.channelId;
        } else {
            Long titleMapping = titleToIdMapping.get(location.title);

            if (titleMapping != null) {
                channelId = titleMapping;
            } else {
                String uniqueString = location.title == null ? location.mLocation : location.title;
                int hashCode = uniqueString.hashCode();

                channelId = hashCode > 0 ? -hashCode : hashCode;
            }
        }

        return channelId;
    }


    /**
     * Copies every entry of b into a; keys already in a are overwritten, so the order of calls
     * decides which source wins for a shared key.
     */
    private <K> void combineSparseArrays(LongSparseArray<K> a, LongSparseArray<K> b) {
        for (int j = 0; j < b.size(); j++) {
            long key = b.keyAt(j);

            a.put(key, b.get(key));
        }
    }


    /**
     * Keeps only registry IPTV services that have a location, placing services of the given
     * contractor first in registry order and the rest after them. Each user playlist is then
     * turned into a service with one API version whose location is the playlist URL and is
     * inserted at index 0, so user playlists end up ahead of every registry service.
     */
    private List<Service> getIptvServices(long contractorId) throws Exception {
        List<Service> services = new ArrayList<>();

        List<Service> allServices = ServiceLocator.getRegistryServices(context, Service.Type.iptv);
        int index = 0;

        for (Service service : allServices) {
            if (service.getLocation() != null) {
                if (contractorId > 0 && service.getContractorId() == contractorId) {
                    // Inserting at a running index keeps the contractor's own services at the
                    // front while preserving their relative order.
                    services.add(index, service);

                    index++;
                } else {
                    services.add(service);
                }
            }
        }

        // Loads user playlists on first use so the loop below has a map to read.
        if (userPlaylistsMap == null) {
            updateUserPlaylists();
        }

        for (HashMap.Entry<String, String> p : userPlaylistsMap.entrySet()) {
            Service userService = new Service();
            userService.name = p.getValue();
            userService.serviceType = Service.Type.iptv;

            APIVersion version = new APIVersion();
            version.location = p.getKey();

            List<APIVersion> versions = new ArrayList<>();
            versions.add(version);

            userService.versions = versions;

            services.add(0, userService);
        }

        return services;
    }

    /**
     * Loads fresh locations and falls back to the last cached list for this service; it returns
     * null only when neither exists. It drops locations of undefined type, and multicast UDP
     * locations when multicast is not supported. The remaining location objects are changed in
     * place, and because the cached list holds the same objects, the cache sees these changes too.
     */
    private List<MediaLocation> getLocations(Service service, boolean supportMulticast, long territoryId, boolean isPartner) {
        List<MediaLocation> locations = safeLoadLocations(service);

        if (locations == null) {
            locations = iptvLocations.get(service);
        }

        if (locations == null) {
            return null;
        }

        final String sourceUri = service.getLocation();
        final long contractorId = service.getContractorId();

        final boolean showPurchases = allowPurchases(contractorId);

        return Stream.of(locations)
                .filter(l -> {
                    boolean valid = l.mType != MediaLocation.Type.undefined;
                    valid = valid && (supportMulticast || l.mType != MediaLocation.Type.mcastudp);

                    return valid;
                })
                .map(l -> {
                    l.sourceUri = sourceUri;
                    l.contractorId = contractorId;

                    // A territory of 0 means the playlist did not give one, so the caller's
                    // territory is used; a territory from the playlist is kept.
                    if (l.territoryId == 0) {
                        l.territoryId = territoryId;
                    }

                    // The partner flag is only ever set, never cleared, so a location marked once
                    // stays marked.
                    if (isPartner) {
                        l.partnerLocation = true;
                    }

                    return l;
                }).toList();
    }


    /**
     * Returns the cached schedule for the channel and territory, creating and registering an empty
     * one when none exists, so the result is never null.
     */
    private Schedule getSchedule(long channelId, long territoryId) {

        LongSparseArray<Schedule> schedules = scheduleCache.get(channelId);
        Schedule schedule;

        if (schedules != null) {
            schedule = schedules.get(territoryId);
        } else {
            schedules = new LongSparseArray<>();
            scheduleCache.put(channelId, schedules);
            schedule = null;
        }

        if (schedule == null) {
            schedule = new Schedule();
            schedules.put(territoryId, schedule);
        }

        return schedule;
    }

    /**
     * When the cached schedule does not cover the date, it requests the previous, requested and
     * next day in one call. For a day D, the Calendar is moved to D-1, then D+1, then back to D,
     * so the caller's Calendar ends where it started; dropping any of these steps would leave it
     * shifted. It returns null on an empty response or any exception, although the empty schedule
     * stays registered in the cache.
     */
    private Schedule getSchedule(long channelId, long territoryId, Calendar date) {
        Schedule schedule = getSchedule(channelId, territoryId);

        if (!schedule.containsDate(date)) {
            try {
                MediaGuideApi api = ServiceLocator.mediaGuide(context);
                String requestedDate = Utils.format(date, "yyyy-MM-dd");
                date.add(Calendar.DATE, -1);
                String prevDate = Utils.format(date, "yyyy-MM-dd");
                date.add(Calendar.DATE, 2);
                String nextDate = Utils.format(date, "yyyy-MM-dd");
                date.add(Calendar.DATE, -1);

                String dates[] = new String[]{prevDate, requestedDate, nextDate};

                TelecastsResponse response = api.schedule(channelId, TextUtils.join(",", Arrays.asList(dates)), territoryId).execute().body();

                if (response == null || response.telecasts == null) {
                    return null;
                }

                int ignored = schedule.add(response.telecasts);

                Log.d("Schedule", "Schedule add: ignored = " + Integer.toString(response.telecasts.size() - ignored));
            } catch (Exception e) {
                e.printStackTrace();
                schedule = null;
            }
        }

        return schedule;
    }


    /**
     * Asks one contractor's media locator for the recording locations of the given telecast ids.
     * For each reply it takes the first HLS rip that has a part whose first part has a location,
     * and stores that location's URI with the rip's status and ad targeting. An empty id list
     * returns an empty result without a request, and exceptions are logged so that whatever was
     * collected is still returned.
     */
    private LongSparseArray<TelecastLocationInfo> loadRecords(long contractorId, List<Long> ids) throws Exception {
        LongSparseArray<TelecastLocationInfo> records = new LongSparseArray<>();

        if (ids.size() == 0) {
            return records;
        }

        try {
            MediaLocatorApi api = ServiceLocator.mediaLocator(context, contractorId);

            if (api == null) {
                return records;
            }

            SourcesReply response = api.records(TextUtils.join(",", ids)).execute().body();

            if (response == null) {
                return records;
            }

            for (SourceReply reply : response.replies) {
                long catalogueId = reply.catalogue_item_id;

                for (Rip rip : reply.rips) {
                    if (rip.streaming_type == Rip.StreamingType.HTTP_LIVE_STREAMING && rip.parts.size() > 0) {
                        RipPart part = rip.parts.get(0);

                        if (part.locations.size() > 0) {
                            Location location = part.locations.get(0);

                            TelecastLocationInfo locInfo = new TelecastLocationInfo();
                            locInfo.status = rip.status;
                            locInfo.id = catalogueId;
                            locInfo.location = location.uri;
                            locInfo.contractorId = contractorId;
                            locInfo.adTargeting = rip.adTargeting;

                            records.put(catalogueId, locInfo);

                            // Stops at the first usable rip, so each reply gives at most one
                            // record for its catalogue item.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return records;
    }

    /**
     * Queries every media locator service and merges the results. Services of the user's own
     * contractor are placed last so that their records overwrite other contractors' records for
     * the same id. For example, if contractors 9 and 5, where 5 is the user's own, both return
     * telecast 100, the record from 5 is kept. Without a WhereAmI, the own contractor id is 0.
     */
    private LongSparseArray<TelecastLocationInfo> loadRecords(List<Long> ids) throws Exception {
        LongSparseArray<TelecastLocationInfo> records = new LongSparseArray<>();

        if (ids.size() == 0) {
            return records;
        }

        WhereAmI whereAmI = ServiceLocator.getWhereAmI(context);
        long myContractorId = whereAmI != null && whereAmI.contractor != null ? whereAmI.contractor.contractorId : 0;

        List<Service> services = ServiceLocator.getRegistryServices(context, Service.Type.media_locator);
        List<Service> orderedServices = new ArrayList<>();

        for (Service service : services) {
            if (service.getContractorId() != myContractorId) {
                orderedServices.add(service);
            }
        }

        for (Service service : services) {
            if (service.getContractorId() == myContractorId) {
                orderedServices.add(service);
            }
        }

        for (Service svc : orderedServices) {
            LongSparseArray<TelecastLocationInfo> loadedRecords = loadRecords(svc.getContractorId(), ids);
            combineSparseArrays(records, loadedRecords);
        }

        return records;
    }

    /**
     * Loads a service's playlist, caching the result on success; any failure is reported to
     * tracking with an error code and a params string holding the contractor and URL, and null is
     * returned.
     */
    private List<MediaLocation> safeLoadLocations(Service service) {
        String params = "contractor=" + service.getContractorId() + ";url=" + service.getLocation();

        try {
            boolean ignoreCache = ignoreServerCache.contains(service.getContractorId());
            List<MediaLocation> locations = IptvLoader.getChannels(context, service, ignoreCache);
            // The bypass flag is removed only after the loader returns; if it throws, the
            // contractor stays in the set and the next load bypasses the cache again.
            if (ignoreCache) ignoreServerCache.remove(service.getContractorId());

            if (locations != null) {
                iptvLocations.put(service, locations);
            }

            return locations;
        } catch (URISyntaxException e) {
            TrackingApi.Helper.error(context, TrackingApi.ErrorCode.CHANNELS_INVALID_URL, "playlist", 0, params);

            e.printStackTrace();
        } catch (UnknownHostException e) {
            TrackingApi.Helper.error(context, TrackingApi.ErrorCode.CHANNELS_DOMAIN_TIMEOUT, "playlist", 0, params);

            e.printStackTrace();
        } catch (HttpException e) {
            TrackingApi.Helper.error(context, TrackingApi.ErrorCode.CHANNELS_HTTP_RESPONSE_ERROR, "playlist", e.getStatusCode(), params);

            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            TrackingApi.Helper.error(context, TrackingApi.ErrorCode.CHANNELS_SOCKET_TIMEOUT, "playlist", 0, params);

            e.printStackTrace();
        } catch (IOException e) {
            // An IOException caused by a parse exception is reported as a format error, carrying
            // the M3U parser's code when the cause is an M3U parser exception and 0 otherwise; any
            // other IOException is reported as unknown.
            if (e.getCause() instanceof BaseAPI.ParseException) {
                Throwable reason = e.getCause();

                if (reason instanceof ChannelsM3UParser.M3UParserException) {
                    ChannelsM3UParser.M3UParserException reasonM3U = (ChannelsM3UParser.M3UParserException) reason;

                    TrackingApi.Helper.error(context, TrackingApi.ErrorCode.CHANNELS_FORMAT_ERROR, "M3UParserError", reasonM3U.code, params);
                } else {
                    TrackingApi.Helper.error(context, TrackingApi.ErrorCode.CHANNELS_FORMAT_ERROR, "IPTVParserError", 0, params);
                }

            } else {
                TrackingApi.Helper.error(context, TrackingApi.ErrorCode.UNKNOWN_ERROR, "playlist", 0, params);
            }

            e.printStackTrace();
        } catch (BaseAPI.ParseException e) {
            if (e instanceof ChannelsM3UParser.M3UParserException) {
                ChannelsM3UParser.M3UParserException reasonM3U = (ChannelsM3UParser.M3UParserException) e;

                TrackingApi.Helper.error(context, TrackingApi.ErrorCode.CHANNELS_FORMAT_ERROR, "M3UParserError", reasonM3U.code, params);
            } else {
                TrackingApi.Helper.error(context, TrackingApi.ErrorCode.CHANNELS_FORMAT_ERROR, "IPTVParserError", 0, params);
            }

            e.printStackTrace();
        } catch (Exception e) {
            Logger.logException(e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Rebuilds all channel lists when the channels cache has expired; it is synchronized so that
     * two callers cannot interleave the clearing and refilling of the shared lists.
     */
    private synchronized void updateChannelsIfExpire() throws Exception {
        if (!cacheUtils.isCacheExpire(CacheUtils.CacheName.channels)) {
            return;
        }

        ExperimentsManager.initialize(context);

        // Only the derived lists and maps are cleared; channelsInfoMap, titleToIdMapping and
        // iptvLocations survive, so stored info and resolved titles are reused by the rebuild.
        channelsMap.clear();
        channelsList.clear();
        channelsNumberMap.clear();
        pornoNumberMap.clear();
        intersectionsNumberMap.clear();
        hdChannelsList.clear();

        favouriteChannelsList.clear();
        pornoChannelsList.clear();
        intersectionsChannelsList.clear();

        // Without a WhereAmI, the contractor is 0, the territory is 0 and partner is false; when
        // several territories are listed, only the first is used.
        long contractorId = 0;
        long territoryId = 0;
        boolean isPartner = false;

        WhereAmI whereAmI = ServiceLocator.getWhereAmI(context);

        if (whereAmI != null) {
            if (whereAmI.contractor != null) {
                contractorId = whereAmI.contractor.contractorId;
                isPartner = whereAmI.contractor.isPartner();
            }

            if (whereAmI.territories != null && whereAmI.territories.size() > 0) {
                Territory territory = whereAmI.territories.get(0);

                if (territory != null) {
                    territoryId = territory.territoryId;
                }
            }
        }

        MediaGuideApi api = ServiceLocator.mediaGuide(context);
        boolean supportMulticast = Utils.isSupportMulticast(context);
        List<Service> services = getIptvServices(contractorId);

        for (Service service : services) {
            // Locations are marked as partner locations only when they come from the user's own
            // contractor and that contractor is a partner.
            boolean ismyloc = service.getContractorId() == contractorId && isPartner;
            List<MediaLocation> locations = getLocations(service, supportMulticast, territoryId, ismyloc);

            if (locations == null) {
                continue;
            }

            // Titles are resolved before ids are computed, so a titled location without a channel
            // id can get a guide id instead of a hashed one.
            updateTitleMapping(api, locations);

            for (MediaLocation location : locations) {
                long cnId = channelIdOfLocation(location);

                // Locations with the same id from different services merge into one channel; the
                // first location sets the title, and the first non-null group title is kept.
                Channel channel = channelsMap.get(cnId);

                if (channel == null) {
                    channel = new Channel();
                    channel.cnId = cnId;
                    channel.title = location.title;
                    channel.groupTitle = location.groupTitle;

                    if (channel.title == null) {
                        channel.title = location.mLocation;
                    }

                    channelsList.add(channel);
                    channelsMap.put(channel.cnId, channel);
                } else if (channel.groupTitle == null) {
                    channel.groupTitle = location.groupTitle;
                }

                channel.addLocation(location);
            }
        }

        // Throwing here leaves the lists empty and the expiry unchanged, so the next call tries
        // the whole rebuild again.
        if (services.size() > 0 && channelsList.size() == 0) {
            throw new IllegalStateException("There is no channels loaded — abort");
        }

        // Requests info only for channels with positive ids that have no stored info for their
        // territory, grouped by the territory of each channel's first location. For example,
        // channels 10 and 11 in territory 3 and channel 12 in territory 7 lead to one request for
        // "10,11" with territory 3 and one for "12" with territory 7.
        if (api != null) {
            LongSparseArray<List<Long>> terrToChannels = new LongSparseArray<>();

            for (Channel channel : channelsList) {
                if (channel.cnId <= 0) {
                    continue;
                }

                // Locations are still in insertion order at this point because sorting happens
                // later, so the first location here may differ from the first location after
                // sorting.
                MediaLocation location = channel.locations.get(0);
                long terr = location.territoryId;
                List<Long> ids = terrToChannels.get(terr);

                if (ids == null) {
                    ids = new ArrayList<>();

                    terrToChannels.put(terr, ids);
                }

                ChannelInfo storedInfo = getStoredChannelInfo(channel.cnId, terr);
                if (storedInfo == null) {
                    ids.add(channel.cnId);
                }
            }

            for (int i = 0; i < terrToChannels.size(); i++) {
                long terr = terrToChannels.keyAt(i);
                List<Long> ids = terrToChannels.valueAt(i);

                if (ids.size() > 0) {
                    ChannelInfoResponse response = api.channelsInfo(TextUtils.join(",", ids), "categories,title,logoURL,hasSchedule,ageRestriction", terr).execute().body();

                    for (ChannelInfo info : response.list) {
                        _saveChannelInfo(info, terr);
                    }
                }
            }
        }

        // The age limit is the current year minus the birth year; with a birth year eight years
        // back, the limit is 8, so a channel whose ageRestriction is 12 is removed. Channels
        // without stored info, including those with hashed ids, are removed as well.
        if (KidsObject.isKidsMode(context)) {
            int after = Utils.getCalendar().get(Calendar.YEAR) - KidsObject.getBirthYear(context);

            // The index advances only when a channel is kept, so removing an item does not skip
            // the channel that moves into its slot.
            for (int i = 0; i < channelsList.size(); ) {
                Channel channel = channelsList.get(i);
                ChannelInfo channelInfo = getStoredChannelInfo(channel.cnId, channel.locations.get(0).territoryId);

                if (channelInfo == null || channelInfo.ageRestriction > after) {
                    channelsList.remove(i);
                } else {
                    i++;
                }
            }
        }

        // Sorts each channel's locations with a comparator built from the user's contractor and
        // territory, then removes duplicates; later code treats locations.get(0) as the channel's
        // main location, so this order decides which territory is used.
        MediaChannelComparator comparator = new MediaChannelComparator(contractorId, territoryId);

        for (Channel channel : channelsList) {
            Collections.sort(channel.locations, comparator);

            channel.deleteDoubles();
        }

        List<Channel> regularChannels = new ArrayList<>();

        for (Channel channel : channelsList) {
            ChannelInfo channelInfo = getStoredChannelInfo(channel.cnId, channel.locations.get(0).territoryId);

            if (channelInfo != null) {
                // When the info has no categories, a group title containing the intersections
                // marker gets a synthetic INTERSECTIONS category, and on TV a title containing HD
                // gets an HD category. The HD check runs second, so on TV a title matching both
                // becomes HD.
                ChannelInfo.CategoryType type = null;
                if(channel.groupTitle != null) {
                    if (channel.groupTitle.contains("Перекрестки")){
                        type = ChannelInfo.CategoryType.INTERSECTIONS;
                    }

                    if (Utils.isTV()) {
                        if (channel.groupTitle.contains("HD")) {
                            type = ChannelInfo.CategoryType.HD;
                        }
                    }

                    if (type != null) {
                        if(channelInfo.categories == null) {
                            ChannelInfo.Category category = Objects.requireNonNull(channelInfo).new Category();
                            category.title = channel.groupTitle;
                            category.type = type;
                            channelInfo.categories = new ArrayList<>();
                            channelInfo.categories.add(category);
                        }
                    }
                }

                if (channelInfo.categories != null) {

                    // Only the first category of type PORNOGRAPHIC, HD or INTERSECTIONS takes
                    // effect, because the loop stops there. HD channels are not excluded below, so
                    // they also stay regular.
                    for (ChannelInfo.Category category : channelInfo.categories) {
                        boolean isBreak = false;
                        switch (category.type) {
                            case PORNOGRAPHIC:
                                pornoChannelsList.add(channel);
                                channel.isPornoChannel = true;
                                isBreak = true;
                                break;
                            case HD:
                                hdChannelsList.add(channel);
                                isBreak = true;
                                break;
                            case INTERSECTIONS:
                                intersectionsChannelsList.add(channel);
                                channel.isIntersectionChannel = true;
                                isBreak = true;
                                break;
                        }
                        if (isBreak) break;
                    }
                    if (!channel.isPornoChannel && !channel.isIntersectionChannel) {
                        regularChannels.add(channel);
                    }
                } else {
                    regularChannels.add(channel);
                }
            } else {
                regularChannels.add(channel);
            }
        }

        // From here on, channelsList holds only regular channels, while channelsMap still holds
        // every channel built.
        channelsList = regularChannels;

        // Each list is numbered from 1 on its own, so the first regular channel and the first
        // pornographic channel both get number 1, and a channel's number is its position in its
        // own list.
        int number = 1;

        for (Channel channel : channelsList) {
            channel.number = number;
            channelsNumberMap.put(channel.number, channel);

            number++;
        }

        number = 1;

        for (Channel channel : pornoChannelsList) {
            channel.number = number;
            pornoNumberMap.put(channel.number, channel);

            number++;
        }

        number = 1;

        for (Channel channel : intersectionsChannelsList) {
            channel.number = number;
            intersectionsNumberMap.put(channel.number, channel);

            number++;
        }

        buildFavouriteChannelsList();

        // The expiry is refreshed only when at least one regular channel exists; otherwise every
        // call rebuilds again.
        if (channelsList.size() > 0) {
            cacheUtils.updateCacheExpireTime(CacheUtils.CacheName.channels);
        }
    }

    /**
     * Fetches the current telecast only for positive channel ids and only when the cached schedule
     * has none. A telecast without a channel gets one with this channel id, and the result is
     * stored in the schedule and in telecastsMap.
     */
    private void updateCurrentTelecastIfNeed(long channelId, long territoryId) throws Exception {
        if (channelId <= 0) {
            return;
        }

        Schedule schedule = getSchedule(channelId, territoryId);
        Telecast telecast = schedule.getCurrentTelecast();

        if (telecast == null) {
            MediaGuideApi api = ServiceLocator.mediaGuide(context);

            if (api != null) {
                ChannelInfoResponse response = api.channelsInfo(String.valueOf(channelId), "currentTelecast", territoryId).execute().body();
                List<ChannelInfo> channelsInfo = response.list;

                if (channelsInfo != null) {
                    ChannelInfo channelInfo = channelsInfo.size() > 0 ? channelsInfo.get(0) : null;
                    telecast = channelInfo != null ? channelInfo.currentTelecast : null;

                    if (telecast != null) {
                        if (telecast.channel == null) {
                            telecast.channel = new Telecast.Channel();
                            telecast.channel.channelId = channelId;
                        }

                        schedule.setCurrentTelecast(telecast);
                        telecastsMap.put(telecast.id, telecast);
                    }
                }
            }
        }
    }

    /**
     * Reloads favourites when the user_data cache has expired. A null list returns right after the
     * sets were cleared and without refreshing the expiry, so the next call tries again. Ids from
     * the "channels" catalogue are parsed as numbers, and unparseable ones stay 0 and are skipped.
     * "channels-by-titles" ids are matched against channel titles in channelsList as it stands at
     * that moment, with the last match winning.
     */
    private synchronized void updateFavouriteChannelsIfExpire() throws Exception {
        if (!cacheUtils.isCacheExpire(CacheUtils.CacheName.user_data)) {
            return;
        }

        favouritesIds.clear();
        favouriteObjects.clear();

        List<Element<CatalogueItemClass>> favoriteList = UserData.getFavoriteChannels(context);

        if (favoriteList == null) {
            return;
        }

        for (Element<CatalogueItemClass> element : favoriteList) {
            String catId = element.attributes.catalogue_item_id;
            long cnId = 0;

            if (element.attributes.catalogue_id.equals("channels")) {
                try {
                    cnId = Long.parseLong(catId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (element.attributes.catalogue_id.equals("channels-by-titles")) {
                for (Channel channel : channelsList) {
                    if (channel.title.equals(catId)) {
                        cnId = channel.cnId;
                    }
                }
            }

            if (cnId != 0) {
                favouritesIds.add(cnId);
                favouriteObjects.put(cnId, element.attributes);
            }
        }

        buildFavouriteChannelsList();

        cacheUtils.updateCacheExpireTime(CacheUtils.CacheName.user_data);
    }

    /**
     * An expired rubricator is dropped and reloaded along with the rubric map. Each logo URL is
     * built from the request URL without running the request, and only subrubrics one level deep
     * are indexed, taking their parent's uiHint.
     */
    private void updateRubricatorCacheIfNeed() throws Exception {
        if (cacheUtils.isCacheExpire(CacheUtils.CacheName.rubricator)) {
            rubricatorCache = null;
        }

        if (rubricatorCache != null) {
            return;
        }

        rubricCache.clear();

        CatalogueApi api = ServiceLocator.catalogue(context);

        rubricatorCache = api.rubricator(null).execute().body();

        for (Rubric rubric : rubricatorCache.rubrics) {
            rubric.logoUrl = api.logo(rubric.id, "android").request().url().toString();

            rubricCache.put(rubric.id, rubric);

            if ((rubric.subitems != null) && (rubric.subitems.size() > 0))
                for (Rubric subrubric : rubric.subitems) {
                    subrubric.uiHint = rubric.uiHint;

                    rubricCache.put(subrubric.id, subrubric);
                }
        }

        cacheUtils.updateCacheExpireTime(CacheUtils.CacheName.rubricator);
    }

    /**
     * Requests records only for telecasts that have already ended, meaning start plus duration is
     * before now; for example, a start of 1000 with a duration of 600 is requested once now is
     * past 1600. Null telecasts are skipped, and only telecasts that got a record are cached.
     */
    private void updateTelecastLocations(Telecast... telecasts) throws Exception {
        List<Long> ids = new ArrayList<>();
        long time = System.currentTimeMillis() / 1000L;

        for (Telecast telecast : telecasts) {
            if ((telecast != null) && (time > telecast.date.toSeconds() + telecast.duration)) {
                ids.add(telecast.id);
            }
        }

        LongSparseArray<TelecastLocationInfo> loaded = loadRecords(ids);

        if (loaded != null) {
            for (Telecast telecast : telecasts) {
                if (telecast != null) {
                    TelecastLocationInfo info = loaded.get(telecast.id);

                    if (info != null) {
                        telecastLocations.put(telecast.id, info);
                    }
                }
            }
        }
    }


    /**
     * Sends each distinct title that has no channel id and no mapping yet, then pairs the i-th
     * returned info with the i-th requested title and records only non-zero ids. Failures are
     * logged, and the titles then fall back to hashed ids.
     */
    private void updateTitleMapping(MediaGuideApi api, List<MediaLocation> locations) {
        if (api == null) {
            return;
        }

        final List<String> titles = Stream.of(locations)
                .filter(l -> l.channelId == 0 && l.title != null)
                .map(l -> l.title)
                .filter(t -> !titleToIdMapping.containsKey(t))
                .distinct()
                .toList();

        if (titles.isEmpty()) {
            return;
        }

        try {
            ChannelInfoResponse infos = api.infosByTitles(new TitlesRequest(titles)).execute().body();

            Stream.of(infos.list)
                    .forEachIndexed((i, info) -> {
                        if (info.channelId != 0) {
                            String title = titles.get(i);

                            titleToIdMapping.put(title, info.channelId);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the map with the server's playlists keyed by URL; when a URL appears twice, the
     * later title wins.
     */
    private void updateUserPlaylists() throws Exception {
        if (userPlaylistsMap == null) {
            userPlaylistsMap = new HashMap<>();
        } else {
            userPlaylistsMap.clear();
        }

        List<Element<BookmarkClass>> list = UserData.getUserPlaylists(context);

        if (list != null) {
            for (Element<BookmarkClass> element : list) {
                userPlaylistsMap.put(element.attributes.bookmark_url, element.attributes.bookmark_title);
            }
        }
    }


    /**
     * A positive id is stored under "channels" by id, and any other id under "channels-by-titles"
     * by the channel's title, matching how updateFavouriteChannelsIfExpire resolves them; local
     * state changes only after the server accepts.
     */
    public boolean addFavouriteChannel(long cnId) throws Exception {
        updateFavouriteChannelsIfExpire();
        updateChannelsIfExpire();

        Channel channel = channelsMap.get(cnId);
        CatalogueItemClass elObj = new CatalogueItemClass();
        elObj.catalogue_item_id = cnId > 0 ? String.valueOf(cnId) : channel.title;
        elObj.catalogue_id = cnId > 0 ? "channels" : "channels-by-titles";

        boolean res = UserData.addFavoriteChannel(context, elObj);

        if (res) {
            favouritesIds.add(cnId);
            favouriteObjects.put(cnId, elObj);

            buildFavouriteChannelsList();
        }

        return res;
    }

    public boolean addPinCode(String code) throws Exception {
        // Any existing pin is cleared on the server before the new one is added. A pin that can't
        // be cleared stays, and the cache changes only when the add succeeds.
        String oldPin = getPinCode();
        boolean res = (oldPin == null || UserData.clearPin(context, oldPin)) && UserData.addPinCode(context, code);

        if (res) {
            pinCodeCache = code;
        }

        return res;
    }

    /**
     * Loading the map first means it already contains the new playlist when it was empty; the put
     * then makes sure the entry is present either way.
     */
    public boolean addUserPlaylist(ContentValues values) throws Exception {
        String title = values.getAsString("title");
        String location = values.getAsString("location");

        boolean res = UserData.addUserPlaylist(context, title, location);

        if (!res) {
            return false;
        }

        if (userPlaylistsMap == null) {
            updateUserPlaylists();
        }

        userPlaylistsMap.put(values.getAsString("location"), values.getAsString("title"));

        return true;
    }

    /**
     * Sends the stored element for this id back to the server, and removes local state only when
     * the server reports success.
     */
    public boolean delFavouriteChannel(long cnId) throws Exception {
        updateFavouriteChannelsIfExpire();
        updateChannelsIfExpire();

        CatalogueItemClass elObj = favouriteObjects.get(cnId);
        boolean result = UserData.delFavoriteChannel(context, elObj);

        if (result) {
            favouritesIds.remove(cnId);
            favouriteObjects.remove(cnId);

            buildFavouriteChannelsList();
        }

        return result;
    }

    /**
     * Local state changes only after the server deletes the playlist; the map is loaded first when
     * it has not been loaded yet.
     */
    public boolean delUserPlaylist(String location) throws Exception {
        boolean res = UserData.delUserPlaylist(context, location);

        if (res) {
            if (userPlaylistsMap == null) {
                updateUserPlaylists();
            }

            userPlaylistsMap.remove(location);

            return true;
        }

        return false;
    }


    /**
     * Reads only recording locations that are already cached, without any request; ids with
     * nothing cached are left out.
     */
    public LongSparseArray<TelecastLocationInfo> getCachedLocations(long... ids) {
        LongSparseArray<TelecastLocationInfo> res = new LongSparseArray<>();

        for (long id : ids) {
            TelecastLocationInfo info = telecastLocations.get(id);

            if (info != null) {
                res.put(id, info);
            }
        }

        return res;
    }

    /**
     * Returns any channel from the last rebuild, including pornographic, intersection and
     * kids-filtered ones, or null for an unknown id.
     */
    public Channel getChannel(long channelId) throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        return channelsMap.get(channelId);
    }

    /**
     * "intersections" and "porno" select their own number maps, and any other value selects the
     * regular map; this does not refresh the cache, and tab_type must be non-null because equals
     * is called on it.
     */
    public Channel getChannelByNumber(Integer number, String tab_type) {
        if (tab_type.equals("intersections")) {
            return intersectionsNumberMap.get(number);
        }
        if (tab_type.equals("porno")) {
            return pornoNumberMap.get(number);
        }
        return channelsNumberMap.get(number);
    }

    /**
     * A territory of 0 is replaced by the channel's first location's territory, and null is
     * returned when there is no info or no schedule. The range starts seven days back and ends
     * three days ahead, or one day ahead for intersection channels, giving 11 or 9 entries.
     */
    public List<DateTime> getChannelDates(long channelId, long territoryId) throws Exception {
        if (territoryId == 0) {
            territoryId = getChannel(channelId).locations.get(0).territoryId;
        }

        ChannelInfo info = getStoredChannelInfo(channelId, territoryId);

        if (info == null) {
            info = getChannelInfo(channelId, territoryId);
        }

        if (info == null || info.hasSchedule == 0) {
            return null;
        }

        // getRawOffset excludes daylight saving; a zone three hours ahead of UTC gives 10800.
        int timeZone = TimeZone.getDefault().getRawOffset() / 1000;
        Channel channel = channelsMap.get(channelId);
        int countPostDay = intersectionsChannelsList.contains(channel) ? 1 : 3;
        int countPrevDay = 7;

        Calendar date = Utils.getCalendar();
        date.add(Calendar.DATE, -countPrevDay);
        ArrayList<DateTime> dates = new ArrayList<>(countPostDay + countPrevDay + 1);

        for (int i = 0; i < countPostDay + countPrevDay + 1; i++) {
            DateTime timeObj = new DateTime();
            timeObj.year = date.get(Calendar.YEAR);
            // Calendar months start at 0, so 1 is added to get calendar month numbers.
            timeObj.month = date.get(Calendar.MONTH) + 1;
            timeObj.day = date.get(Calendar.DATE);
            timeObj.timezone = timeZone;

            dates.add(timeObj);

            date.add(Calendar.DATE, 1);
        }

        return dates;
    }


    public Channel getChannelFromCache(long channelId) {
        return channelsMap.get(channelId);
    }

    /**
     * A territory of 0 is replaced by the channel's first location's territory; the info is then
     * read from the cache only, with no request.
     */
    public ChannelInfo getChannelInfo(long channelId, long territoryId) throws Exception {
        if (territoryId == 0) {
            territoryId = getChannel(channelId).locations.get(0).territoryId;
        }

        return getStoredChannelInfo(channelId, territoryId);
    }

    /**
     * If any location's contractor account has a token with a non-zero lifetime that has passed,
     * the channels cache is dropped and the channel is rebuilt. For example, a token created at
     * 1000 with expiresIn 3600 counts as expired once now is past 4600.
     */
    public List<MediaLocation> getChannelLocations(long channelId) throws Exception {
        Channel channel = getChannel(channelId);

        if (channel == null) {
            return null;
        }

        for (MediaLocation location : channel.locations) {
            if (location.contractorId <= 0) {
                continue;
            }

            Account account = AccountStorage.getAccount(context, location.contractorId);

            if (account == null) {
                continue;
            }

            Account.Token token = account.getToken();

            if ((token != null) && (token.expiresIn != 0)) {
                long now = System.currentTimeMillis() / 1000L;

                if (token.createdAt + token.expiresIn < now) {
                    cacheUtils.deleteCacheExpireTime(CacheUtils.CacheName.channels);

                    channel = getChannel(channelId);

                    break;
                }
            }
        }

        return channel.locations;
    }

    /**
     * Loads the schedule for the date, caches every telecast with its channel id set, and for
     * telecasts that have already ended requests records from each contractor whose locations of
     * this channel have hasRecords. It returns null when the channel has no schedule or the day is
     * empty.
     */
    public List<Telecast> getChannelSchedule(long channelId, Calendar date, long territoryId) throws Exception {
        Channel channel = getChannel(channelId);

        if (territoryId == 0) {
            territoryId = channel.locations.get(0).territoryId;
        }

        ChannelInfo info = getChannelInfo(channelId, territoryId);

        if (info == null || info.hasSchedule == 0) {
            return null;
        }

        Schedule schedule = getSchedule(channelId, territoryId, date);

        if (schedule == null) {
            return null;
        }

        List<Telecast> list = schedule.getTelecasts(date);

        if (list == null || list.isEmpty()) {
            return null;
        }

        List<Long> ids = new ArrayList<>();
        long time = System.currentTimeMillis() / 1000L;

        for (Telecast telecast : list) {
            if (((int) telecast.date.toSeconds() + telecast.duration) < time) {
                ids.add(telecast.id);
            }

            if (telecast.channel == null) {
                telecast.channel = new Telecast.Channel();
                telecast.channel.channelId = channelId;
            }

            telecastsMap.put(telecast.id, telecast);
        }


        if (ids.size() > 0) {
            LongSparseArray<TelecastLocationInfo> records = new LongSparseArray<>();

            Set<Long> needToLoadFrom = new HashSet<>();

            for (MediaLocation location : channel.locations) {
                if (location.hasRecords) {
                    needToLoadFrom.add(location.contractorId);
                }
            }

            for (Long contractorId : needToLoadFrom) {
                LongSparseArray<TelecastLocationInfo> loadedRecords = loadRecords(contractorId, ids);
                combineSparseArrays(records, loadedRecords);
            }

            for (Telecast telecast : list) {
                TelecastLocationInfo locationInfo = records.get(telecast.id);

                if (locationInfo != null) {
                    telecastLocations.put(telecast.id, locationInfo);
                }
            }
        }

        return list;
    }

    /**
     * Uses territory 0, which getStoredChannelInfo turns into the info stored under the lowest
     * territory key.
     */
    public String getChannelTitle(long channelId) {
        ChannelInfo channelInfo = getStoredChannelInfo(channelId, 0);

        return channelInfo == null ? null : channelInfo.title;
    }

    /**
     * Returns a copy, so callers cannot change the cached list.
     */
    public List<Channel> getChannels() throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        return new ArrayList<>(channelsList);
    }

    /**
     * Reads the current size without refreshing the cache.
     */
    int getChannelsCount() {
        return channelsList.size();
    }

    public Contractor getContractor(long contractorId) {
        return ServiceLocator.getContractor(contractorId);
    }

    /**
     * A territory of 0 is replaced by the channel's first location's territory; the stored
     * telecast is then read with allowEmpty set.
     */
    public Telecast getCurrentTelecast(long channelId, long territoryId) throws Exception {
        if (territoryId == 0) {
            territoryId = getChannel(channelId).locations.get(0).territoryId;
        }

        updateCurrentTelecastIfNeed(channelId, territoryId);

        return getStoredCurrentTelecast(channelId, territoryId, true);
    }

    /**
     * Makes one request for all channel ids and stores each current telecast in telecastsMap and
     * in that channel's schedule; when the guide API is unavailable, it returns an empty list.
     */
    public List<Telecast> getCurrentTelecasts(List<Long> channelIds, long territoryId) throws Exception {
        List<Telecast> resultList = new ArrayList<>();
        MediaGuideApi mediaGuide = ServiceLocator.mediaGuide(context);

        if (mediaGuide != null) {
            ChannelInfoResponse response = mediaGuide.channelsInfo(TextUtils.join(",", channelIds), "currentTelecast", territoryId).execute().body();
            List<ChannelInfo> channelInfoList = response.list;

            for (ChannelInfo channelInfo : channelInfoList) {
                Telecast telecast = channelInfo.currentTelecast;

                if (telecast != null) {
                    if (telecast.channel == null) {
                        telecast.channel = new Telecast.Channel();
                        telecast.channel.channelId = channelInfo.channelId;
                    }

                    telecastsMap.put(telecast.id, telecast);

                    getSchedule(channelInfo.channelId, territoryId).setCurrentTelecast(telecast);

                    resultList.add(telecast);
                }
            }
        }

        return resultList;
    }

    public List<Channel> getFavouriteChannels() throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        return new ArrayList<>(favouriteChannelsList);
    }

    public List<Channel> getHdChannels() throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        return new ArrayList<>(hdChannelsList);
    }

    public List<Channel> getIntersectionsChannels() throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        return new ArrayList<>(intersectionsChannelsList);
    }

    public RubricTelecastCacheObj getMoreRubricItems(long rubricId, String type) throws Exception {
        return getMoreRubricItems(rubricId, type, 35);
    }

    public RubricTelecastCacheObj getMoreRubricItems(long rubricId, String type, int count) throws Exception {
        return getMoreRubricTelecasts(rubricId, type, false, count);
    }

    /**
     * Loads the next page of a rubric selection and appends it to the cache; reload, or having no
     * cached telecasts, starts again from an empty list with skip 0, and otherwise skip is the
     * cached count. Channel items are matched against the regular and intersection lists. Fragment
     * items are loaded as telecasts, each with its record and view count. Exceptions are logged
     * and the partly filled cache object is returned.
     */
    public  RubricTelecastCacheObj getMoreRubricTelecasts(long rubricId, String type, boolean reload, int count) throws Exception {
        HashMap<String, RubricTelecastCacheObj> cacheContent = rubricOptionTelecastsMap.get(rubricId);
        List<Telecast> telecasts = null;
        RubricTelecastCacheObj rubricCacheObj = null;

        if (cacheContent == null) {
            cacheContent = new HashMap<>();
        } else {
            rubricCacheObj = cacheContent.get(type);
            if (rubricCacheObj != null) telecasts = cacheContent.get(type).telecasts;
        }

        if (rubricCacheObj == null) {
            rubricCacheObj = new RubricTelecastCacheObj();
        }

        int skip = 0;

        if (telecasts == null || reload) {
            telecasts = new ArrayList<>();
            rubricCacheObj.telecasts = telecasts;
            rubricCacheObj.channels.clear();
            rubricCacheObj.noMoreData = false;
            rubricCacheObj.loadTime = System.currentTimeMillis() / 1000L;

            cacheContent.put(type, rubricCacheObj);

            rubricOptionTelecastsMap.put(rubricId, cacheContent);
        } else {
            skip = telecasts.size();
        }

        try {
            SelectionPage page = ServiceLocator.catalogue(context).items(rubricId, count, skip, type).execute().body();

            // Marks the end of the data once this page reaches the total; for example, 70 skipped
            // plus 35 requested against a total of 80 gives 105, which is at least 80.
            if (page.itemsSkipped + count >= page.totalCount) {
                rubricCacheObj.noMoreData = true;
            }

            List<Long> telecastIds = new ArrayList<>();
            List<Long> channelIds = new ArrayList<>();
            Map<Long, Integer> viewsCount = new HashMap<>();

            for (CatalogueItem item : page.items) {
                if (item.guideType == CatalogueItem.MediaGuideType.FRAGMENT) {
                    telecastIds.add(item.id);

                    if (item.selectionAttributes != null) {
                        viewsCount.put(item.id, item.selectionAttributes.viewsCount);
                    }
                } else if (item.guideType == CatalogueItem.MediaGuideType.CHANNEL) {
                    channelIds.add(item.id);
                }
            }

            // Add channels
            List<Channel> allChannels = getChannels();

            for (Channel channel : allChannels) {
                if (channelIds.contains(channel.cnId)) {
                    rubricCacheObj.channels.add(channel);
                }
            }

            List<Channel> intersectionsChannels = getIntersectionsChannels();

            for (Channel channel : intersectionsChannels) {
                if (channelIds.contains(channel.cnId)) {
                    rubricCacheObj.channels.add(channel);
                }
            }

            // Add telecasts
            if (!telecastIds.isEmpty()) {
                // Load records
                LongSparseArray<TelecastLocationInfo> telecastLocationInfos = loadRecords(telecastIds);

                // Load telecasts
                MediaGuideApi mediaGuide = ServiceLocator.mediaGuide(context);

                List<Telecast> loadedTlcs = mediaGuide.telecasts(TextUtils.join(",", telecastIds)).execute().body().telecasts;

                if (loadedTlcs != null) {
                    List<Long> channelIdsToLoad = new ArrayList<>();

                    for (Telecast telecast : loadedTlcs) {
                        TelecastLocationInfo record = telecastLocationInfos.get(telecast.id);

                        if (record != null) {
                            telecastLocations.put(telecast.id, record);

                            // A view count is set only on telecasts that got a record; with no
                            // view counts in the page at all, it becomes 0.
                            if (viewsCount.size() > 0) {
                                telecast.viewsCount = viewsCount.get(telecast.id);
                            } else {
                                telecast.viewsCount = 0;
                            }
                        }

                        ChannelInfo channelInfo = null;

                        // Missing channel info is looked up only when some info is already cached,
                        // and it is fetched without a territory and stored under territory 0.
                        if (channelsInfoMap.size() > 0) {
                            LongSparseArray<ChannelInfo> channelInfos = channelsInfoMap.get(telecast.channel.channelId);

                            if (channelInfos != null) {
                                channelInfo = channelInfos.valueAt(0);

                                if (channelInfo == null && channelInfos.size() > 1) {
                                    channelInfo = channelInfos.valueAt(1);
                                }
                            }

                            if (channelInfo == null) {
                                channelIdsToLoad.add(telecast.channel.channelId);
                            }
                        }
                    }

                    if (channelIdsToLoad.size() > 0) {
                        try {
                            List<ChannelInfo> channelInfoList = mediaGuide.channelsInfo(TextUtils.join(",", channelIdsToLoad), "categories,title,logoURL,hasSchedule,ageRestriction", null).execute().body().list;

                            for (ChannelInfo chInfo : channelInfoList) {
                                _saveChannelInfo(chInfo, 0);
                            }
                        } catch (Exception e) {

                        }
                    }

                    telecasts.addAll(loadedTlcs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rubricCacheObj;
    }

    /**
     * For a channel, the previous telecast is the one covering five seconds before this one starts
     * and the next is the one covering the instant it ends. For a STORIES rubric, it walks the
     * first cached selection: the previous item is the last one before the current telecast that
     * has a location, and the next is the first one after it that has a location. A previous item
     * without a record is then dropped, and a next item without a record is kept only while it is
     * on air.
     */
    public Telecast[] getNavigationItems(long channelOrTelecastId, long telecastId) throws Exception {
        Telecast prevTelecast = null;
        Telecast nextTelecast = null;
        Channel channel = getChannel(channelOrTelecastId);

        if (channel != null) {
            long territoryId = channel.locations.get(0).territoryId;
            Telecast telecast = getTelecastItem(telecastId);
            Calendar date = telecast.date.toCalendar();
            Schedule schedule = getSchedule(channelOrTelecastId, territoryId, date);
            prevTelecast = schedule.find(telecast.date.toSeconds() - 5); // 5 seconds before the start falls into the previous telecast
            nextTelecast = schedule.find(telecast.date.toSeconds() + telecast.duration);
            updateTelecastLocations(prevTelecast, nextTelecast);
        } else { // Try find by rubric
            Rubric rubric = getRubricInfo(channelOrTelecastId);

            if ((rubric != null) && (rubric.uiHint != null) && (rubric.uiHint == Rubric.UiHintType.STORIES)) {
                RubricTelecastCacheObj cacheObj;
                HashMap<String, RubricTelecastCacheObj> cacheContent = rubricOptionTelecastsMap.get(channelOrTelecastId);

                if (cacheContent != null) {
                    cacheObj = cacheContent.values().iterator().next();
                } else {
                    cacheObj = null;
                }

                if (cacheObj != null) {
                    Telecast prev = null;
                    boolean telecastFound = false;

                    // prev remembers the last telecast with a location; after the current telecast
                    // is found, prev is reset, so the next telecast with a location that follows
                    // ends the walk as nextTelecast.
                    for (Telecast t : cacheObj.telecasts) {
                        if (telecastFound && prev != null) {
                            nextTelecast = prev;
                            break;
                        }

                        TelecastLocationInfo info = telecastLocations.get(t.id);

                        if (t.id == telecastId) {
                            prevTelecast = prev;
                            telecastFound = true;
                            prev = null;
                        } else if (info != null) {
                            prev = t;
                        }
                    }

                    if (telecastFound && prev != null) {
                        nextTelecast = prev;
                    }
                }
            }
        }

        if ((prevTelecast != null) && (telecastLocations.get(prevTelecast.id) == null)) {
            prevTelecast = null;
        }

        if ((nextTelecast != null) && (telecastLocations.get(nextTelecast.id) == null)) {
            long time = System.currentTimeMillis() / 1000L;
            long start = nextTelecast.date.toSeconds();

            // For example, a start of 1000 with a duration of 600 and a current time of 1200
            // counts as on air, so the next telecast is kept.
            boolean valid = start < time && start + nextTelecast.duration > time;

            if (!valid) {
                nextTelecast = null;
            }
        }

        return new Telecast[]{prevTelecast, nextTelecast};
    }

    /**
     * Returns the channel after channelId, wrapping from the last channel to the first, and the
     * first channel when channelId is 0. An id missing from the list leaves i at size, so j
     * becomes (size + 1) % size, which is 1 for four channels.
     */
    public Channel getNextChannel(long channelId, boolean isFavourite) throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        List<Channel> channelsList = isFavourite ? getFavouriteChannels() : getChannels();

        if (channelsList.size() == 0) {
            return null;
        }

        Channel nextChannel = null;
        int size = channelsList.size();

        if (channelId != 0) {
            int i = 0;

            for (; i < size; i++) {
                if (channelsList.get(i).cnId == channelId) {
                    break;
                }
            }

            int j = (i + 1) % size;

            boolean grantedChannelFound = false;

            // Location access is not checked, so every channel counts as granted
            for (; j < size && !grantedChannelFound; j++) {
                nextChannel = channelsList.get(j);

                grantedChannelFound = true;
            }

            if (nextChannel == null) {
                for (int k = 0; k < size && !grantedChannelFound; k++) {
                    nextChannel = channelsList.get(k);

                    grantedChannelFound = true;
                }
            }
        } else {
            nextChannel = channelsList.get(0);
        }

        return nextChannel;
    }

    /**
     * Caches the first element's item id as the pin; an empty list leaves the cache null, so the
     * server is asked again on the next call.
     */
    public String getPinCode() throws Exception {
        if (pinCodeCache == null) {
            List<Element<CatalogueItemClass>> pinList = UserData.getPinCode(context);

            if (pinList.size() > 0) {
                pinCodeCache = pinList.get(0).attributes.catalogue_item_id;
            }
        }

        return pinCodeCache;
    }

    public List<Channel> getPornoChannels() throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        return new ArrayList<>(pornoChannelsList);
    }

    /**
     * Returns the channel before channelId, wrapping from the first channel to the last. A
     * channelId of 0 or an unknown id gives the last channel; for five channels, a match at index
     * 0 gives index 4.
     */
    public Channel getPrevChannel(long channelId, boolean isFavourite) throws Exception {
        updateChannelsIfExpire();
        updateFavouriteChannelsIfExpire();

        List<Channel> channelsList = isFavourite ? getFavouriteChannels() : getChannels();

        if (channelsList.size() == 0) {
            return null;
        }

        Channel prevChannel = null;
        int size = channelsList.size();

        if (channelId == 0) {
            prevChannel = channelsList.get(size - 1);

            return prevChannel;
        }

        boolean grantedChannelFound = false;

        int prevChannelLocation = 0;

        while (prevChannelLocation < size && channelsList.get(prevChannelLocation).cnId != channelId) {
            prevChannelLocation++;
        }

        if (prevChannelLocation != size) {
            int listLocation = (prevChannelLocation - 1 + size) % size;

            // Location access is not checked, so every channel counts as granted
            while (listLocation >= 0 && !grantedChannelFound) {
                prevChannel = channelsList.get(listLocation);

                grantedChannelFound = true;

                listLocation--;
            }

            if (prevChannel == null) {
                for (int k = size - 1; k >= 0 && !grantedChannelFound; k--) {
                    prevChannel = channelsList.get(k);

                    grantedChannelFound = true;
                }
            }
        } else {
            prevChannel = channelsList.get(size - 1);
        }

        return prevChannel;
    }

    /**
     * Caches related rubrics per rubric id; ids of 0 or below, and responses without items, return
     * null and are not cached.
     */
    public List<Rubric> getRelatedRubrics(long rubricId) throws Exception {
        List<Rubric> rubrics = relatedRubricCache.get(rubricId);

        if (rubrics == null) {
            if (rubricId <= 0) {
                return null;
            }

            CatalogueApi api = ServiceLocator.catalogue(context);
            SelectionPage response = api.items(rubricId, "id,guide_type,selection_attributes,related_rubrics").execute().body();

            CatalogueItem item = null;

            if (response.items != null && !response.items.isEmpty()) {
                item = response.items.get(0);
            }

            if (item == null) {
                return null;
            }

            relatedRubricCache.put(rubricId, item.relatedRubrics);

            rubrics = item.relatedRubrics;
        }

        return rubrics;
    }

    public Rubric getRubricInfo(long rubricId) throws Exception {
        updateRubricatorCacheIfNeed();

        return rubricCache.get(rubricId);
    }

    public RubricTelecastCacheObj getRubricItems(long rubricId, String type) throws Exception {
        return getRubricItems(rubricId, type, 35);
    }

    /**
     * Reuses the cached selection unless it is missing or more than 1200 seconds old, in which
     * case the first page is reloaded; for example, a load time of 1000 checked at 2300 is 1300
     * seconds old and reloads.
     */
    public RubricTelecastCacheObj getRubricItems(long rubricId, String type, int count) throws Exception {
        RubricTelecastCacheObj rubricCacheObj = null;
        HashMap<String, RubricTelecastCacheObj> cacheContent = rubricOptionTelecastsMap.get(rubricId);

        if (cacheContent == null) {
            rubricCacheObj = getMoreRubricItems(rubricId, type, count);
        } else {
            rubricCacheObj = cacheContent.get(type);

            long currentTime = System.currentTimeMillis() / 1000L;

            if (rubricCacheObj == null || rubricCacheObj.telecasts == null || (currentTime - rubricCacheObj.loadTime) > 1200L) {
                rubricCacheObj = getMoreRubricTelecasts(rubricId, type, true, count);
            }
        }

        return rubricCacheObj;
    }

    public Rubricator getRubricator() throws Exception {
        updateRubricatorCacheIfNeed();

        return rubricatorCache;
    }


    /**
     * A territory of 0 returns the info under the lowest territory key, because LongSparseArray
     * keeps its keys sorted; any other territory must match exactly or null is returned.
     */
    public ChannelInfo getStoredChannelInfo(long channelId, long territoryId) {
        LongSparseArray<ChannelInfo> owners = channelsInfoMap.get(channelId);
        ChannelInfo result = null;

        if (owners != null) {
            result = territoryId == 0 ? owners.valueAt(0) : owners.get(territoryId);
        }

        return result;
    }

    /**
     * Creates an empty schedule entry as a side effect when none exists for the channel and
     * territory.
     */
    public Telecast getStoredCurrentTelecast(long channelId, long territoryId, boolean allowEmpty) {
        Schedule schedule = getSchedule(channelId, territoryId);

        return schedule.getCurrentTelecast(allowEmpty);
    }

    /**
     * Ids of 0 or below return null; network and parse failures also return null, while other
     * exceptions propagate to the caller.
     */
    public Telecast getTelecastItem(long telecastId) throws Exception {
        if (telecastId <= 0) {
            return null;
        }

        Telecast telecast = telecastsMap.get(telecastId);

        if (telecast == null) {
            try {
                MediaGuideApi mediaGuide = ServiceLocator.mediaGuide(context);

                if (mediaGuide == null) {
                    return null;
                }

                TelecastsResponse response = mediaGuide.telecasts(String.valueOf(telecastId)).execute().body();
                List<Telecast> telecastList = response.telecasts;
                telecast = telecastList != null && !telecastList.isEmpty() ? telecastList.get(0) : null;

                if (telecast != null) {
                    telecastsMap.put(telecastId, telecast);
                }
            } catch (NetworkException | BaseAPI.ParseException e) {
                e.printStackTrace();
                telecast = null;
            }
        }

        return telecast;
    }

    /**
     * Looks in the cached schedule first and loads the days around the time only on a miss; the
     * time is in seconds and is multiplied by 1000 for the Calendar.
     */
    public Telecast getTelecastItemByTime(long channelId, long time, long territoryId) throws Exception {
        if (territoryId == 0) {
            territoryId = getChannel(channelId).locations.get(0).territoryId;
        }

        Schedule schedule = getSchedule(channelId, territoryId);
        Telecast telecast = schedule.find(time);

        if (telecast == null) {
            Calendar cal = Utils.getCalendar();
            cal.setTimeInMillis(time * 1000);
            schedule = getSchedule(channelId, territoryId, cal);

            if (schedule == null) {
                return null;
            }

            telecast = schedule.find(time);
        }

        return telecast;
    }

    public TelecastLocationInfo getTelecastLocations(long id) throws Exception {
        return getTelecastLocations(id, false);
    }

    /**
     * With cache set, it reads only the cache; otherwise it always queries every media locator and
     * caches a hit, while a miss returns null and leaves any older cached entry in place.
     */
    public TelecastLocationInfo getTelecastLocations(long id, boolean cache) throws Exception {
        TelecastLocationInfo locInfo = null;

        if (cache) {
            locInfo = telecastLocations.get(id);
        } else {
            List<Long> ids = new ArrayList<>();
            ids.add(id);

            LongSparseArray<TelecastLocationInfo> loaded = loadRecords(ids);

            if ((loaded != null) && (loaded.get(id) != null)) {
                locInfo = loaded.get(id);

                if (locInfo != null) {
                    telecastLocations.put(id, locInfo);
                }
            }
        }

        return locInfo;
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller change the cache.
     */
    public Map<String, String> getUserPlayists() throws Exception {
        if (userPlaylistsMap == null) {
            updateUserPlaylists();
        }

        return userPlaylistsMap;
    }

    /**
     * Deleting the expiry times makes the next access rebuild the channels and reload the
     * rubricator; the HD, intersection and rubric selection data is cleared right away. With
     * invalidateUserData, favourites are cleared and the playlist map is set to null so it reloads
     * on next use.
     */
    public void invalidate(boolean invalidateUserData) {
        cacheUtils.deleteCacheExpireTime(CacheUtils.CacheName.channels);
        cacheUtils.deleteCacheExpireTime(CacheUtils.CacheName.rubricator);

        if (invalidateUserData) {
            cacheUtils.deleteCacheExpireTime(CacheUtils.CacheName.user_data);

            favouriteChannelsList.clear();
            favouritesIds.clear();
            favouriteObjects.clear();
            userPlaylistsMap = null;
        }

        hdChannelsList.clear();
        intersectionsChannelsList.clear();
        rubricOptionTelecastsMap.clear();
    }

    /**
     * Refreshes only favourites, so title-based favourites are matched against whatever channel
     * list is currently loaded.
     */
    public boolean isFavourite(long cnId) throws Exception {
        updateFavouriteChannelsIfExpire();

        return favouritesIds.contains(cnId);
    }

    /**
     * Marks the contractor so that its next playlist load in safeLoadLocations bypasses the server
     * cache.
     */
    void preventServerCacheOnce(long contractorId) {
        ignoreServerCache.add(contractorId);
    }

    /**
     * Checks only the cache state and never triggers a load.
     */
    public boolean rubricatorIsValid() {
        return rubricatorCache != null && !cacheUtils.isCacheExpire(CacheUtils.CacheName.rubricator);
    }


    /**
     * Updates the title for an existing playlist URL, and only after the server reports success.
     */
    public boolean updateUserPlaylist(String location, ContentValues values) throws Exception {
        String title = values.getAsString("title");

        boolean result = UserData.updateUserPlaylist(context, title, location);

        if (result) {
            if (userPlaylistsMap == null) {
                updateUserPlaylists();
            }

            userPlaylistsMap.put(location, title);

            return true;
        }

        return false;
    }

    /**
     * loadTime is in seconds; staleness is judged by its age.
     */
    public class RubricTelecastCacheObj {
        /**
         * Holds the loaded pages in the order they were appended; getMoreRubricTelecasts uses the
         * size of this list as the skip for the next page.
         */
        List<Telecast> telecasts;
        /**
         * Collects channels matched across all loaded pages; a reload clears it.
         */
        List<Channel> channels = new ArrayList<>();
        /**
         * Becomes true once a page reaches the selection's total count, and is reset on reload.
         */
        boolean noMoreData = false;
        long loadTime;
    }

}
