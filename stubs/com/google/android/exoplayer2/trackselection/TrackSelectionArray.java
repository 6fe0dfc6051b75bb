// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    private final TrackSelection[] trackSelections;

    public TrackSelectionArray(TrackSelection... trackSelections) {
        this.trackSelections = trackSelections;
    }

    public TrackSelection[] getAll() {
        return trackSelections.clone();
    }
}
