// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files (no scheme or "file") are opened here; any other URI goes to the base data source.
 */
public final class DefaultDataSource implements DataSource {
    private final DataSource baseDataSource;
    private DataSource dataSource;
    private InputStream file;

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
            this.file = new FileInputStream(file);
            return file.length();
        }
        // Unlike ExoPlayer's DefaultDataSource, which also opens asset and content URIs itself,
        // every scheme but file goes to the base source here; the context and listener are
        // ignored.
        dataSource = baseDataSource;
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (file != null) {
            int read = file.read(buffer, offset, readLength);
            return read < 0 ? C.RESULT_END_OF_INPUT : read;
        }
        return dataSource.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            file.close();
            file = null;
        }
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }
}
