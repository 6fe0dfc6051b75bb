/*
 * Builds the video renderer list for ExoPlayer. Instead of the default set, the list holds one
 * MediaCodec video renderer subclass. That subclass answers the codecNeedsDefaultInputBuffer hook
 * with true only for the H.264 MIME string. Audio, text and other renderers are built by the
 * parent factory as usual.
 */
package ru.cn.player.exoplayer;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

public class DefaultInputBuffersRendererFactory extends DefaultRenderersFactory {

    public DefaultInputBuffersRendererFactory(Context context,
                                              DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                              int extensionRendererMode) {
        super(context, drmSessionManager, extensionRendererMode);
    }

    /**
     * The parent method is not called and extensionRendererMode is ignored, so no extension video
     * renderers are ever added; the output holds exactly this one renderer.
     */
    @Override
    protected void buildVideoRenderers(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                       long allowedVideoJoiningTimeMs, Handler eventHandler, VideoRendererEventListener eventListener,
                                       int extensionRendererMode, ArrayList<Renderer> out) {
        // false means clear samples are not played before DRM keys arrive; 50 is passed as the
        // number of dropped frames that may build up before the event listener is told.
        out.add(new DefaultInputBufferVideoRenderer(context, MediaCodecSelector.DEFAULT,
                allowedVideoJoiningTimeMs, drmSessionManager, false, eventHandler, eventListener,
                50));
    }

    private static final class DefaultInputBufferVideoRenderer extends MediaCodecVideoRenderer {

        public DefaultInputBufferVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs,
                                               DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys,
                                               Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
            super(context, mediaCodecSelector, allowedJoiningTimeMs, drmSessionManager, playClearSamplesWithoutKeys, eventHandler,
                    eventListener, maxDroppedFramesToNotify);
        }

        /**
         * Only an exact match with "video/avc" returns true; every other value, including null,
         * returns false.
         */
        @Override
        protected boolean codecNeedsDefaultInputBuffer(String codecName) {
            return "video/avc".equals(codecName);
        }
    }
}
