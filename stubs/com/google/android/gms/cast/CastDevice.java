// Plain stand-in for the Google Cast framework (not served): no cast device is ever found.
package com.google.android.gms.cast;

public abstract class CastDevice {
    public abstract String getFriendlyName();
}
