// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2.text;

import java.util.List;

public final class TextRenderer {
    private TextRenderer() {
    }

    public interface Output {
        void onCues(List<Cue> cues);
    }
}
