// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the URL with a GET and checks the response code; read() gives the body.
 */
public class DefaultHttpDataSource implements HttpDataSource {
    private final String userAgent;
    private HttpURLConnection connection;

    /**
     * The listener is dropped in this stub, so it gets no transfer events, unlike ExoPlayer, which
     * reports transfers to it.
     */
    public DefaultHttpDataSource(String userAgent, TransferListener<? super DefaultHttpDataSource> listener) {
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        int responseCode;
        try {
            // DataSpec position and length are ignored here, while ExoPlayer sends them as a Range
            // header.
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            close();
            throw new HttpDataSourceException(e, dataSpec);
        }

        if (responseCode < 200 || responseCode > 299) {
            close();
            throw new InvalidResponseCodeException(responseCode, dataSpec);
        }
        long length = connection.getContentLength();
        return length >= 0 ? length : C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = connection.getInputStream().read(buffer, offset, readLength);
        return read < 0 ? C.RESULT_END_OF_INPUT : read;
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
