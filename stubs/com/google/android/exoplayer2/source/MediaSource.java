// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

/**
 * What the stand-in player opens on prepare: every kind of source keeps its URI and data source.
 * Unless a kind of source reads more of itself, it is live, of unknown length, with one video and
 * one audio track.
 */
public abstract class MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    public Uri getUri() {
        return uri;
    }

    public DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }

    /**
     * Opens the source, on the player's loading thread; a failure is the source's error.
     */
    public void load() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        dataSource.open(new DataSpec(uri));
        dataSource.close();
    }

    /**
     * The length that load() found in ms, or C.TIME_UNSET for a live source.
     */
    public long getDurationMs() {
        return C.TIME_UNSET;
    }

    public TrackGroupArray getTrackGroups(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                return new TrackGroupArray(new TrackGroup(
                        new Format(MimeTypes.VIDEO_H264, null, Format.NO_VALUE, Format.NO_VALUE)));
            case C.TRACK_TYPE_AUDIO:
                return new TrackGroupArray(new TrackGroup(
                        new Format(MimeTypes.AUDIO_AAC, null, Format.NO_VALUE, Format.NO_VALUE)));
            default:
                return new TrackGroupArray();
        }
    }
}
