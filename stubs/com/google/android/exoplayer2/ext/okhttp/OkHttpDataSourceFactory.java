// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Its data sources GET the URL through the given OkHttp client and check the response code;
 * read() gives the body.
 */
public final class OkHttpDataSourceFactory implements DataSource.Factory {
    private final Call.Factory callFactory;
    private final String userAgent;

    /**
     * The listener is dropped, so no transfer events are sent, unlike ExoPlayer's factory.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent,
                                   TransferListener<? super DataSource> listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new HttpDataSource() {
            private Response response;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                // Only the URI is used: the position and length of the DataSpec add no Range
                // header, unlike ExoPlayer's source, which requests just that range.
                Request request = new Request.Builder().url(dataSpec.uri.toString())
                        .header("User-Agent", userAgent).build();
                try {
                    response = callFactory.newCall(request).execute();
                } catch (IOException e) {
                    throw new HttpDataSourceException(e, dataSpec);
                }

                if (!response.isSuccessful()) {
                    int code = response.code();
                    close();
                    throw new InvalidResponseCodeException(code, dataSpec);
                }
                long length = response.body().contentLength();
                return length >= 0 ? length : C.LENGTH_UNSET;
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                int read = response.body().byteStream().read(buffer, offset, readLength);
                return read < 0 ? C.RESULT_END_OF_INPUT : read;
            }

            @Override
            public void close() {
                if (response != null) {
                    response.close();
                    response = null;
                }
            }
        };
    }
}
