// Plain stand-in for the IMA SDK (not served). It requests no ad: every ad request ends in an
// empty-response error to the loader's error listeners.
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkSettings {
    ImaSdkSettings() {
    }

    public void setAutoPlayAdBreaks(boolean autoPlay) {
    }
}
