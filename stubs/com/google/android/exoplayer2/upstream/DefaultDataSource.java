// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Files (no scheme or "file") are opened here; any other URI goes to the base data source.
 */
public final class DefaultDataSource implements DataSource {
    private final DataSource baseDataSource;
    private DataSource dataSource;

    public DefaultDataSource(Context context, TransferListener<? super DataSource> listener,
                             DataSource baseDataSource) {
        this.baseDataSource = baseDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(dataSpec.uri.getPath());
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            return file.length();
        }
        dataSource = baseDataSource;
        return dataSource.open(dataSpec);
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }
}
