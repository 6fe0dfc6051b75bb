// Plain stand-in for the Samsung multiscreen SDK (not served): one way of searching; it finds nothing.
package com.samsung.multiscreen;

import android.content.Context;

public final class MDNSSearchProvider extends SearchProvider {
    private MDNSSearchProvider() {
    }

    public static SearchProvider create(Context context) {
        return new MDNSSearchProvider();
    }
}
