// Plain stand-in for the Google Cast framework (not served): no cast device is ever found.
package com.google.android.gms.cast;

public abstract class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    public abstract MediaInfo getMediaInfo();

    public abstract int getPlayerState();

    public abstract int getIdleReason();
}
