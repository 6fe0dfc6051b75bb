/*
 * Holds the VAST loading, showing and tracking shared by the adapters. getVastResult fetches a
 * VAST document, parses it and follows wrapper redirects by calling itself. Each parser goes to
 * the front of parsers, so index 0 is always the latest response. An inline response fills
 * videoAdInfo with the chosen media file, skip offset, click URL and ad details. The tracking
 * methods forward to a VastTracker and also report to TrackingApi with those details. show lazily
 * builds a VastPresenter, which calls back into this class as both listener and tracker.
 * Subclasses must give parsers a fresh list before getVastResult runs.
 */
package ru.cn.ad.video.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.util.Predicate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.cn.ad.video.VAST.MediaComparator;
import ru.cn.ad.video.VAST.MediaFile;
import ru.cn.ad.video.VAST.MediaPredicate;
import ru.cn.ad.video.VAST.SkipOffset;
import ru.cn.ad.video.VAST.VASTParseException;
import ru.cn.ad.video.VAST.VastParser;
import ru.cn.ad.video.VAST.VastTracker;
import ru.cn.ad.video.ui.VastPresenter;
import ru.cn.ad.video.util.AdvertisementException;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.statistics.TrackingApi;
import ru.cn.utils.Logger;
import ru.cn.utils.Utils;
import ru.cn.utils.http.HttpClient;

abstract class VastBaseAdapter extends VideoAdAdapter implements VastPresenter.PresenterListener, VastPresenter
        .Tracker {
    /**
     * Uses the runtime subclass name, so logs show which adapter wrote them.
     */
    protected final String LOG_TAG = getClass().getSimpleName();
    protected VastPresenter.Tracker tracker;
    protected List<VastParser> parsers;
    protected VideoAdInfo videoAdInfo;
    /**
     * Static and shared: the first adapter built composes it from OS, device type and device
     * strings, and every later instance reuses it.
     */
    protected static String defaultUserAgent = null;

    private VastPresenter presenter;

    VastBaseAdapter(Context context, AdSystem adSystem, String placeId) {
        super(context, adSystem, placeId);
        if (defaultUserAgent == null) {
            defaultUserAgent = Utils.getOSString() + " " + Utils.getDeviceTypeString(context) + " " + Utils
                    .getDeviceString();
        }
    }

    /**
     * Builds the key/value details for TrackingApi events, in a fixed key order. The video URL is
     * added only for "start". It reads videoAdInfo without a null check, so it needs a finished
     * load.
     */
    private Map<String, String> getStatMessage(String event) {
        Map<String, String> message = new LinkedHashMap<String, String>();
        if (videoAdInfo.bannerId != null) {
            message.put("banner_id", videoAdInfo.bannerId);
        }
        if (videoAdInfo.bannerTitle != null) {
            message.put("banner_title", videoAdInfo.bannerTitle);
        }
        if (videoAdInfo.creativeId != null) {
            message.put("creative_id", videoAdInfo.creativeId);
        }
        if (videoAdInfo.adSystem != null) {
            message.put("ad_system", videoAdInfo.adSystem);
        }
        if ("start".equals(event) && videoAdInfo.videoUri != null) {
            message.put("url", videoAdInfo.videoUri);
        }
        return message;
    }

    @Override
    public void adCompleted() {
        if (listener != null) {
            listener.onAdEnded();
        }
    }

    @Override
    public void adStarted() {
        if (listener != null) {
            listener.onAdStarted();
        }
    }

    @Override
    public void destroy() {
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    /**
     * Returns VideoAdInfo only from the level that reaches an inline response; wrapper levels pass
     * the recursive result up. Every failure returns null, after tracking an error for most
     * causes. As a side effect it sets the videoAdInfo field, and the field can stay set even when
     * this returns null.
     */
    protected VideoAdInfo getVastResult(Context context, String vastUrl) {
        VideoAdInfo result = null;
        Log.d(LOG_TAG, "Send request to " + vastUrl);
        // A new tracker is made at each level, so after a chain the tracking methods use the one
        // from the deepest call.
        tracker = new VastTracker(parsers, defaultUserAgent);
        VastParser vastParser = null;

        // A 3 s connect timeout and a 5 s read timeout keep one slow ad server from stalling the
        // load for long.
        HttpClient client = new HttpClient.Builder()
                .setConnectionTimeoutMillis(3000)
                .setSocketTimeoutMillis(5000)
                .build();

        client.setUserAgent(defaultUserAgent);

        try {
            client.sendRequest(vastUrl);

            int responseCode = client.getStatusCode();

            // An empty 204 reply means no ad. It is tracked with code 303, which trackError does
            // not pass on to TrackingApi.
            if (responseCode == 204) {
                trackError(context, 303);
                return result;
            }

            if (responseCode != 200) {
                Logger.logException(new AdvertisementException("Unexpected Http code " + responseCode + " url — " +
                        vastUrl));
                trackError(context, 900);
                return result;
            }

            Reader reader = client.getContentReader();
            vastParser = new VastParser(new BufferedReader(reader), vastUrl);

        } catch (SocketTimeoutException e) {
            Log.d(LOG_TAG, "Timeout error", e);
            // A timeout is tracked only when at least one parser is already in the chain, as after
            // a wrapper or WapStart's synthetic parser.
            if (parsers.size() > 0)
                trackError(context, 301);
        } catch (IOException e) {
            // Other network errors are only logged and return null without tracking.
            Log.d(LOG_TAG, "Network error", e);
        } catch (VASTParseException e) {
            Logger.i(LOG_TAG, "Parsing VAST URL " + vastUrl + " from adv system " + adSystem.id);
            Logger.logException(e);
            trackError(context, e.code);
            Log.d(LOG_TAG, "Vast parsing ", e);
        } catch (Exception e) {
            Logger.logException(new AdvertisementException("Unexpected error ", e));
            trackError(context, 0);
        } finally {
            client.close();
        }

        // Any failure above leaves the parser null.
        if (vastParser == null) {
            return null;
        }

        // Putting the parser at the front keeps index 0 as the current response; trackError's 403
        // case relies on this.
        parsers.add(0, vastParser);

        if (vastParser.hasWrapper()) {

            // Limit the depth of the wrapper chain
            if (parsers.size() >= 4) {
                // parsers starts empty in VastAdapter, so three wrappers are followed and a
                // wrapper found at the fourth level stops here. WapStart's synthetic parser takes
                // one of those levels.
                trackError(context, 302);
            } else {
                Log.d(LOG_TAG, "Find wrapper");
                String nextVastAdTagUri = vastParser.getVastAdTagUri();
                // A wrapper with no next URI ends the chain with a null result and no tracked
                // error.
                if (nextVastAdTagUri != null) {
                    result = getVastResult(context, nextVastAdTagUri);
                }
            }
        } else {
            videoAdInfo = new VideoAdInfo();
            // This is the parser just inserted, the same object as vastParser.
            VastParser firstParser = parsers.get(0);

            videoAdInfo.adSystem = firstParser.getAdSystem();
            videoAdInfo.bannerId = firstParser.getBannerId();
            videoAdInfo.creativeId = firstParser.getCreativeId();

            // Responses older than 3.0 get a fixed time-based skip offset of 5. For example, "2.0"
            // compares below "3.0" and takes this branch.
            if (Utils.versionCompare(vastParser.getVastVersion(), "3.0") < 0) {
                videoAdInfo.skipOffset = new SkipOffset(SkipOffset.SkipType.SkipTypeTime, 5);
            } else {
                videoAdInfo.skipOffset = vastParser.getSkipOffset();
            }

            // The list runs from newest to oldest, and each non-empty title overwrites the last.
            // So the title from the outermost response that has one wins.
            for (VastParser parser : parsers) {
                String adTitle = parser.getAdTitle();
                if (adTitle != null && adTitle.length() > 0)
                    videoAdInfo.bannerTitle = parser.getAdTitle();
            }

            List<MediaFile> mediaFiles = vastParser.getMediaFiles();
            if (mediaFiles != null) {

                // Ranks the files with MediaComparator (default mime types, target dimension
                // optimalVideoDimension), then takes the first file that MediaPredicate accepts
                // under maxVideoDimension.
                Collections.sort(mediaFiles, new MediaComparator(MediaPredicate.DEFAULT_MIME_TYPES,
                        optimalVideoDimension));

                MediaFile mediaFile = null;
                Predicate<MediaFile> mediaPredicate = new MediaPredicate(maxVideoDimension);
                for (MediaFile file : mediaFiles) {
                    if (mediaPredicate.apply(file)) {
                        mediaFile = file;
                        break;
                    }
                }

                if (mediaFile != null) {
                    videoAdInfo.videoUri = mediaFile.mediaFileUrl;
                } else {
                    trackError(context, 403);
                    // No usable file: returns null, but the videoAdInfo field stays set with a
                    // null videoUri.
                    return null;
                }

                String clickThroughUri = vastParser.getClickThroughUrl();
                if (clickThroughUri != null && !clickThroughUri.startsWith("http://") && !clickThroughUri.startsWith
                        ("https://")) {
                    clickThroughUri = "http://" + clickThroughUri;
                }
                videoAdInfo.adOwnerUri = clickThroughUri;
                result = videoAdInfo;

            } else {
                // A response with no media file list is tracked only when it came through at least
                // one wrapper.
                if (parsers.size() > 1) {
                    trackError(context, 303);
                }
            }
        }

        return result;
    }

    @Override
    public void show() {
        // The presenter is made once and reused by later calls. The first call needs videoAdInfo
        // from a successful load and rendering settings already set.
        if (presenter == null) {
            VastPresenter tmp = new VastPresenter(getRenderingSettings(), videoAdInfo.videoUri,
                    VastBaseAdapter.this, VastBaseAdapter.this);

            tmp.setSkipOffset(videoAdInfo.skipOffset);
            tmp.setAdClickUri(videoAdInfo.adOwnerUri);

            presenter = tmp;
        }

        presenter.play();
    }

    @Override
    public void trackClick(Context context) {
        tracker.trackClick(context);
        // Event "6" marks a click; a null event name means the stat message has no URL.
        TrackingApi.Helper.advEvent(context, "6", placeId, adSystem, getStatMessage(null));
    }

    @Override
    public void trackError(Context context, int code) {
        // The VAST tracker always gets the code. Codes 301 and 303 stop here; 400–402 and 405
        // count as play errors and the rest as load errors.
        tracker.trackError(context, code);

        TrackingApi.ErrorCode errorCode;

        switch (code) {
        case 301:
        case 303:
            return;
        case 400:
        case 401:
        case 402:
        case 405:
            errorCode = TrackingApi.ErrorCode.ADV_ERROR_PLAY;
            break;
        default:
            errorCode = TrackingApi.ErrorCode.ADV_ERROR_LOAD_BANNER;
        }

        String info = "network_id=" + adSystem.id + ";place_id=" + placeId;
        switch (code) {
        case 403:
            // Reached only for 403, which getVastResult raises after finding a non-null media file
            // list at index 0.
            List<MediaFile> mediaFiles = parsers.get(0).getMediaFiles();
            List<String> mimeTypes = new ArrayList<String>();
            for (MediaFile file : mediaFiles) {
                if (file.type != null && file.type.length() > 0)
                    mimeTypes.add(file.type);
            }
            if (mimeTypes.size() > 0)
                info += ";mime=" + TextUtils.join(",", mimeTypes);
            break;
        default:
            break;
        }

        // Adds whatever ad details are known; this may be nothing when the error happens before
        // any inline response.
        if (videoAdInfo != null) {
            if (videoAdInfo.videoUri != null)
                info += ";ad_url=" + videoAdInfo.videoUri;
            if (videoAdInfo.adSystem != null)
                info += ";ad_system=" + videoAdInfo.adSystem;
            if (videoAdInfo.bannerId != null)
                info += ";ad_id=" + videoAdInfo.bannerId;
            if (videoAdInfo.creativeId != null)
                info += ";creative_id=" + videoAdInfo.creativeId;
        }

        TrackingApi.Helper.error(context, errorCode, "VASTError", code, info);
    }

    @Override
    public void trackEvent(Context context, String event) {
        tracker.trackEvent(context, event);

        String evt = null;
        // Maps VAST event names to the numeric codes TrackingApi uses; any other name goes only to
        // the VAST tracker.
        switch (event) {
        case "start":
            evt = "1";
            break;
        case "firstQuartile":
            evt = "2";
            break;
        case "midpoint":
            evt = "3";
            break;
        case "thirdQuartile":
            evt = "4";
            break;
        case "complete":
            evt = "5";
            break;
        case "skip":
            evt = "7";
            break;
        }

        if (evt != null) {
            TrackingApi.Helper.advEvent(context, evt, placeId, adSystem, getStatMessage(event));
        }
    }

    @Override
    public void trackImpression(Context context) {
        tracker.trackImpression(context);
    }

    /**
     * The result of a successful load; show reads videoUri, skipOffset and adOwnerUri from it.
     */
    public static final class VideoAdInfo {
        public String adSystem;
        String videoUri;
        String adOwnerUri;
        String bannerId;
        String bannerTitle;
        String creativeId;
        SkipOffset skipOffset;
    }
}
