// Plain stand-in for the Play services advertising-id client (not served): this machine has no
// Play services, so there is no advertising id and the lookup gives null.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        return null;
    }

    public abstract static class Info {
        public abstract String getId();

        public abstract boolean isLimitAdTrackingEnabled();
    }
}
