// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

/**
 * The stand-in joins no multicast group; a UDP stream opens with an unknown length and no data.
 */
public final class UdpDataSource implements DataSource {

    public UdpDataSource(TransferListener<? super UdpDataSource> listener) {
    }

    @Override
    public long open(DataSpec dataSpec) {
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) {
        return C.RESULT_END_OF_INPUT;
    }

    @Override
    public void close() {
    }
}
