// Plain stand-in for ExoPlayer 2 (not served by any registry): only the members the app calls.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

/**
 * Builds the video renderers, then one audio and one text renderer. The stand-in renderers
 * decode nothing.
 */
public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    private final Context context;
    private final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
    private final int extensionRendererMode;

    public DefaultRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                   int extensionRendererMode) {
        this.context = context;
        this.drmSessionManager = drmSessionManager;
        this.extensionRendererMode = extensionRendererMode;
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler) {
        ArrayList<Renderer> renderers = new ArrayList<>();
        // No video listener is passed on and no metadata renderer is built, unlike ExoPlayer,
        // whose factory passes its listeners and adds a metadata renderer.
        buildVideoRenderers(context, drmSessionManager, 5000, eventHandler, null, extensionRendererMode, renderers);
        renderers.add(trackTypeRenderer(C.TRACK_TYPE_AUDIO));
        renderers.add(trackTypeRenderer(C.TRACK_TYPE_TEXT));
        return renderers.toArray(new Renderer[renderers.size()]);
    }

    protected void buildVideoRenderers(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                       long allowedVideoJoiningTimeMs, Handler eventHandler,
                                       VideoRendererEventListener eventListener, int extensionRendererMode,
                                       ArrayList<Renderer> out) {
        out.add(new MediaCodecVideoRenderer(context, MediaCodecSelector.DEFAULT, allowedVideoJoiningTimeMs,
                drmSessionManager, false, eventHandler, eventListener, 50));
    }

    /**
     * These only report their track type, while ExoPlayer builds audio and text renderers that
     * decode.
     */
    private static Renderer trackTypeRenderer(final int trackType) {
        return new Renderer() {
            @Override
            public int getTrackType() {
                return trackType;
            }
        };
    }
}
