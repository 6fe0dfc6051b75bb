// Plain stand-in for the Google Cast framework (not served): no cast device is ever found.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Only a session has one, and the stand-in never creates a session.
 */
public abstract class RemoteMediaClient implements Cast.MessageReceivedCallback {

    /**
     * Unlike the Cast SDK's MediaChannelResult, which also offers getCustomData, this stub
     * declares only the getStatus it inherits from Result.
     */
    public interface MediaChannelResult extends Result {
    }

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public abstract MediaStatus getMediaStatus();

    public abstract String getNamespace();

    public abstract void addListener(Listener listener);

    public abstract void removeListener(Listener listener);

    public abstract long getApproximateStreamPosition();

    public abstract long getStreamDuration();

    public abstract PendingResult<MediaChannelResult> stop();

    public abstract PendingResult<MediaChannelResult> pause();

    public abstract PendingResult<MediaChannelResult> play();

    public abstract PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, boolean autoplay, long playPosition);

    public abstract PendingResult<MediaChannelResult> seek(long position, int resumeState);
}
