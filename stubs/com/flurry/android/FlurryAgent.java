// Plain stand-in for Flurry analytics (not served): events are accepted and sent nowhere.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setLogEvents(boolean logEvents) {
    }

    public static void setUserId(String userId) {
    }

    public static void logEvent(String event) {
    }

    public static void logEvent(String event, Map<String, String> params) {
    }
}
