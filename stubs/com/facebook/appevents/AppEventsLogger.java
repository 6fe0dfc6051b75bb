// Plain stand-in for the Facebook SDK's app events (not served): nothing is reported.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
