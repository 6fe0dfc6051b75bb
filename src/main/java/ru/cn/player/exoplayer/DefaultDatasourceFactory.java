/*
 * Gives ExoPlayer a data source for each load, based on the scheme of the URI fixed at
 * construction. UDP streams get a UDP reader. Any other URI goes to the default source, which
 * reads local, asset and content URIs itself and passes the rest to an HTTP source carrying the
 * given user agent. The one transfer listener is attached to every source created.
 */
package ru.cn.player.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.UdpDataSource;

public class DefaultDatasourceFactory implements DataSource.Factory {

    private final DataSource.Factory baseDataSourceFactory;
    private final TransferListener<? super DataSource> listener;
    private final Context context;
    private final Uri contentUri;

    public DefaultDatasourceFactory(Context context, Uri contentUri, String userAgent,
                                    TransferListener<? super DataSource> listener) {
        this.contentUri = contentUri;
        this.context = context;
        this.listener = listener;
        baseDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, listener);
    }

    @Override
    public DataSource createDataSource() {
        // The scheme comes from the stored URI, not from the load request, so a given factory
        // keeps producing the same kind of source.
        if ("udp".equals(contentUri.getScheme())) {
            return new UdpDataSource(listener);
        } else {
            return new DefaultDataSource(context, listener, baseDataSourceFactory.createDataSource());
        }
    }
}
