/*
 * Holds one analytics event as a map of query parameters plus its creation time, and turns it into
 * a request URL or into JSON. The constructor stores the event type under "t". Callers add
 * parameters and must call setBaseURL before produceRequestURL. Only params and time_created carry
 * @Expose, so toJson writes just those two.
 */
package ru.cn.statistics;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

class TrackingEvent {
    @SerializedName("params")
    @Expose
    public final Map<String, String> params;
    @SerializedName("time_created")
    @Expose
    private final long timeCreated;

    public long id;
    public boolean onFly;

    private String baseURL;

    TrackingEvent(String type) {
        params = new HashMap<>();
        addParameter("t", type);
        timeCreated = System.currentTimeMillis();
    }

    /**
     * A repeated name replaces the earlier value, so adding "t" again overwrites the event type.
     */
    public void addParameter(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("Event parameter name cannot be null");
        }
        this.params.put(name, value);
    }

    public String produceRequestURL() {
        Uri.Builder urlBuilder = Uri.parse(baseURL).buildUpon();
        // HashMap order is unspecified, so the order of query parameters may differ between
        // events.
        for (String key : params.keySet()) {
            urlBuilder.appendQueryParameter(key, params.get(key));
        }
        long now = System.currentTimeMillis();
        Random r = new Random(now);

        if (timeCreated > 0) {
            // Whole seconds since creation, truncated: an event created 2500 ms earlier gives
            // qt=2.
            long timeSpent = (now - timeCreated) / 1000;
            urlBuilder.appendQueryParameter("qt", String.valueOf(timeSpent));
        }
        urlBuilder.appendQueryParameter("_", String.valueOf(r.nextInt()));

        return urlBuilder.build().toString();
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public String toJson() {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        return gson.toJson(this);
    }
}
