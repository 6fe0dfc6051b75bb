// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final String language;
    public final int bitrate;
    public final int height;

    public Format(String sampleMimeType, String language, int bitrate, int height) {
        this.sampleMimeType = sampleMimeType;
        this.language = language;
        this.bitrate = bitrate;
        this.height = height;
    }
}
