// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * What the stand-in player opens on prepare.
 */
public interface MediaSource {
    Uri getUri();

    DataSource.Factory getDataSourceFactory();
}
