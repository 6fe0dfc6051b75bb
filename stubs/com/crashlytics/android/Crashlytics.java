// Plain stand-in for Crashlytics (not served): nothing is sent anywhere; log lines and exceptions
// go to the device log instead.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void setUserIdentifier(String identifier) {
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
