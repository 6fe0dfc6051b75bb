/*
 * Extends ExoPlayer's default track selector in two ways. After the normal selection, it checks
 * audio and video separately. If the media has tracks of a type but no renderer of that type got a
 * selection, it throws a playback error wrapping UnsupportedCodecException with a MIME type from
 * the unplayable tracks. Through setPolicy, video selection can be swapped for one fixed track
 * chosen by the lowest or highest height among fully handled formats.
 * ExoPlayerUtils.qualityRestriction returns these policy constants.
 */
package ru.cn.player.exoplayer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;

public class SpleenyTrackSelector extends DefaultTrackSelector {

    // Video track policies: default selection, lowest height, highest height
    public static final int RESTRICTION_NONE = 0;
    public static final int RESTRICTION_FIRST_LOWEST = 1;
    public static final int RESTRICTION_LAST_HIGHEST = 2;

    /**
     * Starts at 0 (RESTRICTION_NONE), so until setPolicy is called video selection stays with the
     * parent class.
     */
    private int restriction;

    public SpleenyTrackSelector(TrackSelection.Factory trackSelectionFactory) {
        super(trackSelectionFactory);
    }

    /**
     * Finds the first renderer of the given type that got no selection and returns the MIME type
     * of its first group's first format. It returns null when no such renderer has a non-empty
     * group.
     */
    private String findUnsupportedMIME(RendererCapabilities[] rendererCapabilities,
                                       TrackGroupArray[] rendererTrackGroups,
                                       TrackSelection[] trackSelections, int trackType) {

        for (int i = 0; i < rendererCapabilities.length; i++) {
            if (rendererCapabilities[i].getTrackType() == trackType && trackSelections[i] == null) {
                TrackGroupArray trackGroupArray = rendererTrackGroups[i];

                for (int j = 0; j < trackGroupArray.length; j++) {
                    TrackGroup trackGroup = trackGroupArray.get(j);

                    // The return inside the loop means only index 0 is ever read.
                    for (int k = 0; k < trackGroup.length; k++) {
                        return trackGroup.getFormat(k).sampleMimeType;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Scans every group for formats whose support bits mark them fully handled and keeps the best
     * height seen. Returns null when none qualify, or when the policy is neither restriction,
     * because no comparison can then pass.
     */
    private static TrackSelection selectTrackWithRestriction(TrackGroupArray groups,
                                                             int[][] formatSupport, int policy) {

        // The start value makes the first handled format always win its comparison: MAX_VALUE for
        // lowest, MIN_VALUE for highest.
        int height = 0;

        if (policy == SpleenyTrackSelector.RESTRICTION_FIRST_LOWEST) {
            height = Integer.MAX_VALUE;
        } else if (policy == SpleenyTrackSelector.RESTRICTION_LAST_HIGHEST) {
            height = Integer.MIN_VALUE;
        }

        TrackGroup selectedGroup = null;
        int selectedTrackIndex = 0;

        for (int i = 0; i < groups.length; i++) {
            TrackGroup trackGroup = groups.get(i);
            int[] trackFormatSupport = formatSupport[i];

            for (int j = 0; j < trackGroup.length; j++) {
                // Only formats the renderer fully handles
                if ((trackFormatSupport[j] & 7) == 4) {
                    Format format = trackGroup.getFormat(j);

                    // The comparisons are strict, so on equal heights the format met first is
                    // kept. With heights 360, 720 and 1080, lowest picks 360 and highest picks
                    // 1080. An unknown height (Format.NO_VALUE, -1) counts as the lowest.
                    if ((policy == SpleenyTrackSelector.RESTRICTION_FIRST_LOWEST
                            && format.height < height)
                            || (policy == SpleenyTrackSelector.RESTRICTION_LAST_HIGHEST
                            && format.height > height)) {
                        selectedGroup = trackGroup;
                        selectedTrackIndex = j;
                        height = format.height;
                    }
                }
            }
        }

        // A null result leaves the video renderer without a selection, which selectTracks then
        // reports as an unsupported codec.
        return selectedGroup == null ? null
                : new FixedTrackSelection(selectedGroup, selectedTrackIndex);
    }

    @Override
    protected TrackSelection[] selectTracks(RendererCapabilities[] rendererCapabilities,
                                            TrackGroupArray[] rendererTrackGroups, int[][][] rendererFormatSupports)
            throws ExoPlaybackException {

        // The parent runs first, including the selectVideoTrack override below; this method only
        // inspects the outcome.
        TrackSelection[] trackSelections = super.selectTracks(rendererCapabilities,
                rendererTrackGroups, rendererFormatSupports);

        boolean hasAudio = false;
        boolean hasSupportedAudio = false;

        boolean hasVideo = false;
        boolean hasSupportedVideo = false;

        for (int i = 0; i < trackSelections.length; i++) {
            TrackSelection trackSelection = trackSelections[i];
            TrackGroupArray trackGroups = rendererTrackGroups[i];

            int rendererType = rendererCapabilities[i].getTrackType();

            // A type counts as present only when its renderer was offered at least one group. It
            // counts as supported when any renderer of that type got a selection. Other track
            // types are ignored.
            switch (rendererType) {
                case C.TRACK_TYPE_VIDEO:
                    if (trackGroups.length > 0) {
                        hasVideo = true;
                    }

                    if (trackSelection != null) {
                        hasSupportedVideo = true;
                    }
                    break;
                case C.TRACK_TYPE_AUDIO:
                    if (trackGroups.length > 0) {
                        hasAudio = true;
                    }

                    if (trackSelection != null) {
                        hasSupportedAudio = true;
                    }
                    break;
            }
        }

        // Audio is checked before video, so when both fail the error names the audio MIME type.
        if (!hasSupportedAudio && hasAudio) {
            String mime = findUnsupportedMIME(rendererCapabilities,
                    rendererTrackGroups, trackSelections, C.TRACK_TYPE_AUDIO);

            // Renderer index -1 is passed because the failure is not tied to any one renderer.
            throw ExoPlaybackException.createForRenderer(new ExoPlayerUtils.UnsupportedCodecException("Unable to find codec", mime), -1);
        }

        if (!hasSupportedVideo && hasVideo) {
            String mime = findUnsupportedMIME(rendererCapabilities,
                    rendererTrackGroups, trackSelections, C.TRACK_TYPE_VIDEO);

            throw ExoPlaybackException.createForRenderer(new ExoPlayerUtils.UnsupportedCodecException("Unable to find codec", mime), -1);
        }

        return trackSelections;
    }

    @Override
    protected TrackSelection selectVideoTrack(RendererCapabilities rendererCapabilities,
                                              TrackGroupArray groups, int[][] formatSupport, Parameters params,
                                              TrackSelection.Factory adaptiveTrackSelectionFactory) throws ExoPlaybackException {

        // Without a restriction, normal adaptive selection applies, including the parameters and
        // the adaptive factory; with one, both are ignored and a single fixed track is used.
        if (restriction == RESTRICTION_NONE) {
            return super.selectVideoTrack(rendererCapabilities,
                    groups, formatSupport, params, adaptiveTrackSelectionFactory);
        }

        return selectTrackWithRestriction(groups, formatSupport, restriction);
    }

    /**
     * The value is not validated; it takes effect on the next track selection, not on tracks
     * already chosen.
     */
    public void setPolicy(int policy) {
        restriction = policy;
    }
}
