// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

/**
 * The stand-in buffers nothing, so the durations are not used.
 */
public class DefaultLoadControl implements LoadControl {
    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs, long bufferForPlaybackMs,
                              long bufferForPlaybackAfterRebufferMs) {
    }
}
