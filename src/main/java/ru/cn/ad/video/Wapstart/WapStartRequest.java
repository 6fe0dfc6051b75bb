/*
 * Builds the endpoint URL and JSON body for a video ad request. The constructor gathers device
 * data (IP, user agent, advertising id) and the site id. toJson then turns the whole object graph
 * into JSON with Gson. Nothing changes after construction, so getRequestUrl and toJson can be
 * called in any order and any number of times.
 */
package ru.cn.ad.video.Wapstart;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ru.cn.utils.http.HttpClient;

public class WapStartRequest {

    private static String wapStartUrl = "http://api.plus1.wapstart.ru/v1/ads/";
    private Device device;
    private Site site;
    private Impression impression = new Impression();

    public WapStartRequest(Context context, int siteId, String ip) {
        device = new Device(context, ip);
        site = new Site(siteId);
    }

    public String getRequestUrl() {
        // Appends the site id and ".json" to the base endpoint, so a site id of 42 gives a path
        // ending in "/42.json".
        return wapStartUrl + site.id + ".json";
    }

    public String toJson() {
        // Only static fields are excluded, which keeps the endpoint string out of the body.
        // Device, site and impression become nested objects keyed by field name or by their
        // SerializedName value.
        return new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC)
                .create().toJson(this);
    }

    class Device {
        String ip;
        String ua;
        /**
         * Stays empty when the lookup throws, returns null, or reports that ad tracking is
         * limited.
         */
        String adid = "";

        Device(Context context, String ip) {
            this.ip = ip;
            try {
                AdvertisingIdClient.Info adInf = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adInf != null && !adInf.isLimitAdTrackingEnabled()) {
                    adid = adInf.getId();
                }
            } catch (Exception e) {
                // A failed advertising id lookup is only printed; the request is still built with
                // an empty adid.
                e.printStackTrace();
            }

            this.ua = HttpClient.defaultUserAgent();
        }
    }

    class Site {
        @SerializedName("ictype")
        int icType = 3;
        @SerializedName("ctype")
        int cType = 8;
        @SerializedName("id")
        int id;

        public Site(int id) {
            this.id = id;
        }
    }

    class Impression {
        List<Video> video = new ArrayList<>();

        Impression() {
            // Every request carries exactly one video slot: maxduration 60, canskip true, and
            // vtype 2 taken from IN_STREAM.
            video.add(new Video(60, true, VideoType.IN_STREAM));
        }

        class Video {
            @SerializedName("maxduration")
            int maxDuration;
            @SerializedName("canskip")
            Boolean canSkip;
            @SerializedName("vtype")
            int vType;

            Video(int maxDuration, boolean canSkip, VideoType vType) {
                this.maxDuration = maxDuration;
                this.canSkip = canSkip;
                this.vType = vType.getValue();
            }
        }
    }

    enum VideoType {
        INTERSTITIAL(1),
        IN_STREAM(2);

        private final int value;

        VideoType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
