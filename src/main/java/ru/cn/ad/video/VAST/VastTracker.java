/*
 * Sends VAST tracking pings for clicks, errors, named events and impressions, as asynchronous HTTP
 * requests with the given user agent. Each method walks the parsers in list order and fires
 * requests for the URLs that parser collected, skipping empty strings. No result is awaited or
 * retried. Error tracking puts the error code into the parser's error URI through
 * VASTUtils.resolveErrorUri. It then resolves the result against the parser's base URI before
 * sending it.
 */
package ru.cn.ad.video.VAST;

import android.content.Context;

import java.util.List;

import ru.cn.ad.video.ui.VastPresenter;
import ru.cn.ad.video.util.UriUtil;
import ru.cn.utils.http.HttpClient;

public class VastTracker implements VastPresenter.Tracker {
    private final String userAgent;
    private final List<VastParser> parsers;

    public VastTracker(List<VastParser> parsers, String userAgent) {
        // The list is kept as passed in, and its order is the order in which each kind of ping is
        // sent.
        this.parsers = parsers;
        this.userAgent = userAgent;
    }

    @Override
    public void trackClick(Context context) {
        for (VastParser parser : parsers) {
            List<String> clickTrackingUrls = parser.getClickTrackingUrl();

            for (String clickTrackingUrl : clickTrackingUrls) {

                // Empty URL strings are skipped rather than requested.
                if (clickTrackingUrl.length() > 0) {
                    android.util.Log.d("VastTracker", "Track clicking url " + clickTrackingUrl);
                    HttpClient.sendRequestAsync(clickTrackingUrl, userAgent);
                }
            }
        }
    }

    @Override
    public void trackError(Context context, int error) {
        for (VastParser parser : parsers) {
            switch (error) {
                // For error 303 the parser's VAST-level error URI is used. Every other code uses
                // getErrorUri, as in the default branch. A parser without the matching URI is
                // skipped.
                case 303:
                    String errorUri = parser.getVastErrorUri();

                    if (errorUri != null) {
                        String resolvedErrorUri = VASTUtils.resolveErrorUri(errorUri, error);
                        // The code-filled URI is resolved against the base URI of the parser it
                        // came from, so each parser's URIs resolve against its own base.
                        String fullErrorUri = UriUtil.resolve(parser.getBaseUri(), resolvedErrorUri);

                        android.util.Log.d("VastTracker", "Track VAST error " + error + " by URL " + fullErrorUri);
                        HttpClient.sendRequestAsync(fullErrorUri, userAgent);
                    }
                    break;
                default:
                    errorUri = parser.getErrorUri();

                    if (errorUri != null) {
                        String resolvedErrorUri = VASTUtils.resolveErrorUri(errorUri, error);
                        String fullErrorUri = UriUtil.resolve(parser.getBaseUri(), resolvedErrorUri);

                        android.util.Log.d("VastTracker", "Track error " + error + " by URL " + fullErrorUri);
                        HttpClient.sendRequestAsync(fullErrorUri, userAgent);
                    }
                    break;
            }
        }
    }

    @Override
    public void trackEvent(Context context, String event) {
        for (VastParser parser : parsers) {
            List<String> tracks = parser.getEventTrackingUrl(event);
            // A null list means that parser has no trackers for this event, so it is skipped and
            // the rest are still pinged.
            if (tracks == null) {
                continue;
            }

            for (String trackUrl : tracks) {
                if (trackUrl.length() > 0) {
                    android.util.Log.d("VastTracker", "Track event '" + event + "' by url " + trackUrl);
                    HttpClient.sendRequestAsync(trackUrl, userAgent);
                }
            }
        }
    }

    @Override
    public void trackImpression(Context context) {
        for (VastParser parser : parsers) {
            // Every non-empty impression URL of every parser is pinged, one request each.
            List<String> tracks = parser.getImpressionTrackerUrl();
            for (String trackUrl : tracks) {
                if (trackUrl.length() > 0) {
                    android.util.Log.d("VastTracker", "Track impression url " + trackUrl);
                    HttpClient.sendRequestAsync(trackUrl, userAgent);
                }
            }
        }
    }
}
