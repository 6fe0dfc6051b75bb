// Plain stand-in for the IMA SDK (not served). It requests no ad: every ad request ends in an
// empty-response error to the loader's error listeners.
package com.google.ads.interactivemedia.v3.api.player;

public final class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
    }
}
