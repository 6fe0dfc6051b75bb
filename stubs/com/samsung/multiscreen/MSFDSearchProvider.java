// Plain stand-in for the Samsung multiscreen SDK (not served): one way of searching; it finds nothing.
package com.samsung.multiscreen;

import android.content.Context;

public final class MSFDSearchProvider extends SearchProvider {
    private MSFDSearchProvider() {
    }

    public static SearchProvider create(Context context) {
        return new MSFDSearchProvider();
    }
}
