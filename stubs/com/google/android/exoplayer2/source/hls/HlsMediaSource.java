// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the playlist. A master playlist's #EXT-X-MEDIA audio and subtitle renditions are a track
 * group each, and its first variant is the media playlist. A media playlist that ends
 * (#EXT-X-ENDLIST) lasts its segments' sum; one that doesn't is live.
 */
public final class HlsMediaSource extends MediaSource {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern SEGMENT = Pattern.compile("#EXTINF:([\\d.]+)");

    private final List<TrackGroup> audioGroups = new ArrayList<>();
    private final List<TrackGroup> textGroups = new ArrayList<>();
    private long durationMs = C.TIME_UNSET;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          AdaptiveMediaSourceEventListener eventListener) {
        // The event handler and listener are dropped, so no load events are reported, unlike
        // ExoPlayer's HlsMediaSource.
        super(manifestUri, dataSourceFactory);
    }

    @Override
    public void load() throws IOException {
        String uri = getUri().toString();
        String playlist = read(uri);
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            String[] lines = playlist.split("\n");
            String variant = null;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith("#EXT-X-MEDIA:")) {
                    rendition(lines[i]);
                } else if (lines[i].startsWith("#EXT-X-STREAM-INF") && variant == null && i + 1 < lines.length) {
                    // Only the first variant is read, where ExoPlayer's HLS source keeps every
                    // variant as a video track and adapts between them.
                    variant = lines[i + 1].trim();
                }
            }
            playlist = read(URI.create(uri).resolve(variant).toString());
        }

        if (playlist.contains("#EXT-X-ENDLIST")) {
            double seconds = 0;
            Matcher segments = SEGMENT.matcher(playlist);
            while (segments.find()) {
                seconds += Double.parseDouble(segments.group(1));
            }
            durationMs = (long) (seconds * 1000);
        }
    }

    private void rendition(String line) {
        String type = null;
        String language = null;
        Matcher attributes = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (attributes.find()) {
            String value = attributes.group(2).replace("\"", "");
            if (attributes.group(1).equals("TYPE")) {
                type = value;
            } else if (attributes.group(1).equals("LANGUAGE")) {
                language = value;
            }
        }
        if ("AUDIO".equals(type)) {
            audioGroups.add(new TrackGroup(new Format(MimeTypes.AUDIO_AAC, language, Format.NO_VALUE, Format.NO_VALUE)));
        } else if ("SUBTITLES".equals(type)) {
            textGroups.add(new TrackGroup(new Format(MimeTypes.TEXT_VTT, language, Format.NO_VALUE, Format.NO_VALUE)));
        }
    }

    private String read(String uri) throws IOException {
        DataSource dataSource = getDataSourceFactory().createDataSource();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            dataSource.open(new DataSpec(Uri.parse(uri)));
            byte[] buffer = new byte[4096];
            for (int read; (read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            dataSource.close();
        }
        return bytes.toString("UTF-8");
    }

    @Override
    public long getDurationMs() {
        return durationMs;
    }

    @Override
    public TrackGroupArray getTrackGroups(int trackType) {
        List<TrackGroup> groups = trackType == C.TRACK_TYPE_AUDIO ? audioGroups
                : trackType == C.TRACK_TYPE_TEXT ? textGroups : null;
        if (groups == null || groups.isEmpty()) {
            return super.getTrackGroups(trackType);
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[groups.size()]));
    }
}
