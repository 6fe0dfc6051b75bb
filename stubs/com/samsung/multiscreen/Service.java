// Plain stand-in for the Samsung multiscreen SDK (not served): a TV found by a search. The stand-in never
// finds one.
package com.samsung.multiscreen;

import android.content.Context;

public abstract class Service {
    public static Search search(Context context) {
        return new Search();
    }

    public abstract void getDeviceInfo(Result<Device> result);
}
