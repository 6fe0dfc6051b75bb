// Plain stand-in for the Samsung multiscreen SDK (not served): one way of searching; it finds nothing.
package com.samsung.multiscreen;

import android.content.Context;

public final class BLESearchProvider extends SearchProvider {
    private BLESearchProvider() {
    }

    public static SearchProvider create(Context context) {
        return new BLESearchProvider();
    }
}
