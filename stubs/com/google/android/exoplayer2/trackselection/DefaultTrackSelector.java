// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;

/**
 * Video: the handled tracks of the first group that has any, through the adaptive factory.
 * Audio: the first handled track in the preferred language, else the first handled one. Text:
 * the first handled track.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    public static final class Parameters {
        public final String preferredAudioLanguage;

        public Parameters() {
            this(null);
        }

        private Parameters(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
        }

        public Parameters withPreferredAudioLanguage(String preferredAudioLanguage) {
            return new Parameters(preferredAudioLanguage);
        }
    }

    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private Parameters params = new Parameters();

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    public Parameters getParameters() {
        return params;
    }

    public void setParameters(Parameters params) {
        this.params = params;
        // This stub invalidates on every call, even when the parameters are unchanged; ExoPlayer's
        // DefaultTrackSelector invalidates only when the new parameters differ.
        invalidate();
    }

    @Override
    protected TrackSelection[] selectTracks(RendererCapabilities[] rendererCapabilities,
                                            TrackGroupArray[] rendererTrackGroups,
                                            int[][][] rendererFormatSupports) throws ExoPlaybackException {
        TrackSelection[] selections = new TrackSelection[rendererCapabilities.length];
        for (int i = 0; i < rendererCapabilities.length; i++) {
            int trackType = rendererCapabilities[i].getTrackType();
            if (trackType == C.TRACK_TYPE_VIDEO) {
                selections[i] = selectVideoTrack(rendererCapabilities[i], rendererTrackGroups[i],
                        rendererFormatSupports[i], params, adaptiveTrackSelectionFactory);
            } else {
                String language = trackType == C.TRACK_TYPE_AUDIO ? params.preferredAudioLanguage : null;
                // Text and other renderers get their first handled track here, whereas ExoPlayer
                // selects a text track only for a preferred language or a default or forced track.
                selections[i] = selectFirstTrack(rendererTrackGroups[i], rendererFormatSupports[i], language);
            }
        }
        return selections;
    }

    protected TrackSelection selectVideoTrack(RendererCapabilities rendererCapabilities, TrackGroupArray groups,
                                              int[][] formatSupport, Parameters params,
                                              TrackSelection.Factory adaptiveTrackSelectionFactory)
            throws ExoPlaybackException {
        for (int i = 0; i < groups.length; i++) {
            ArrayList<Integer> tracks = new ArrayList<>();
            for (int j = 0; j < groups.get(i).length; j++) {
                if ((formatSupport[i][j] & 7) == RendererCapabilities.FORMAT_HANDLED) {
                    tracks.add(j);
                }
            }
            // The first group with any handled track wins here; ExoPlayer's selector prefers the
            // group with the most adaptive tracks, else one best-scoring track.
            if (!tracks.isEmpty()) {
                int[] indices = new int[tracks.size()];
                for (int k = 0; k < indices.length; k++) {
                    indices[k] = tracks.get(k);
                }
                return adaptiveTrackSelectionFactory.createTrackSelection(groups.get(i), indices);
            }
        }
        return null;
    }

    private static TrackSelection selectFirstTrack(TrackGroupArray groups, int[][] formatSupport, String language) {
        TrackSelection first = null;
        for (int i = 0; i < groups.length; i++) {
            TrackGroup group = groups.get(i);
            for (int j = 0; j < group.length; j++) {
                if ((formatSupport[i][j] & 7) != RendererCapabilities.FORMAT_HANDLED) {
                    continue;
                }
                if (language != null && language.equals(group.getFormat(j).language)) {
                    return new FixedTrackSelection(group, j);
                }
                if (first == null) {
                    first = new FixedTrackSelection(group, j);
                }
            }
        }
        return first;
    }
}
