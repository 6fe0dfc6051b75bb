// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
    public int inputBufferCount;
    public int droppedOutputBufferCount;
    public int skippedOutputBufferCount;
    public int renderedOutputBufferCount;
    public int maxConsecutiveDroppedOutputBufferCount;
}
