// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;

/**
 * Applies disabled renderers and selection overrides on top of the subclass's selection. The
 * stand-in renderers handle every format of their own type.
 */
public abstract class MappingTrackSelector extends TrackSelector {

    public static final class MappedTrackInfo {
        public final int length;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(TrackGroupArray[] trackGroups) {
            this.trackGroups = trackGroups;
            this.length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }

    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    private final SparseBooleanArray rendererDisabledFlags = new SparseBooleanArray();
    private final SparseArray<SelectionOverride> selectionOverrides = new SparseArray<>();
    private MappedTrackInfo currentMappedTrackInfo;

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        if (rendererDisabledFlags.get(rendererIndex) != disabled) {
            rendererDisabledFlags.put(rendererIndex, disabled);
            invalidate();
        }
    }

    public final boolean getRendererDisabled(int rendererIndex) {
        return rendererDisabledFlags.get(rendererIndex);
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        // The groups argument is ignored, so an override applies to whatever groups the renderer
        // later gets; ExoPlayer keys overrides by renderer and TrackGroupArray, and skips
        // invalidating when an equal override is already set.
        selectionOverrides.put(rendererIndex, override);
        invalidate();
    }

    public final void clearSelectionOverrides() {
        if (selectionOverrides.size() > 0) {
            selectionOverrides.clear();
            invalidate();
        }
    }

    @Override
    public final TrackSelection[] selectTracks(RendererCapabilities[] rendererCapabilities,
                                               TrackGroupArray[] rendererTrackGroups) throws ExoPlaybackException {
        int[][][] formatSupport = new int[rendererCapabilities.length][][];
        for (int i = 0; i < rendererCapabilities.length; i++) {
            formatSupport[i] = new int[rendererTrackGroups[i].length][];
            for (int j = 0; j < rendererTrackGroups[i].length; j++) {
                formatSupport[i][j] = new int[rendererTrackGroups[i].get(j).length];
                Arrays.fill(formatSupport[i][j], RendererCapabilities.FORMAT_HANDLED);
            }
        }

        TrackSelection[] selections = selectTracks(rendererCapabilities, rendererTrackGroups, formatSupport);
        for (int i = 0; i < selections.length; i++) {
            SelectionOverride override = selectionOverrides.get(i);
            if (rendererDisabledFlags.get(i)) {
                selections[i] = null;
            } else if (override != null) {
                selections[i] = override.factory.createTrackSelection(
                        rendererTrackGroups[i].get(override.groupIndex), override.tracks);
            }
        }

        currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups);
        return selections;
    }

    protected abstract TrackSelection[] selectTracks(RendererCapabilities[] rendererCapabilities,
                                                     TrackGroupArray[] rendererTrackGroups,
                                                     int[][][] rendererFormatSupports) throws ExoPlaybackException;
}
