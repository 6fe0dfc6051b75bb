/*
 * Base for media player back ends. It keeps the playback state, reports state and buffering
 * changes to listeners, and handles audio focus and a headset receiver for subclasses. Subclasses
 * implement the playback calls and call setState and notifyBuffering as their engine reports
 * progress. They call tryGetAudioFocus before starting output and abandonAudioFocus on stop, and
 * those two calls also register and unregister the headset receiver. Focus changes and the headset
 * becoming noisy call back into the abstract pause, resume, stop and setVolume, so subclasses
 * receive those calls outside their own call order.
 */
package ru.cn.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;

import ru.cn.utils.Logger;

public abstract class AbstractMediaPlayer implements HeadsetReceiver.AudioBecomingNoisyListener {

    /**
     * Uses the runtime subclass's simple name, so log lines from this shared code name the
     * concrete player.
     */
    protected final String LOG_TAG = this.getClass().getSimpleName();
    protected final Context context;
    protected final PlayerTimeoutHandler playerTimeoutHandler;
    public final Accessibility accessibility;
    protected SurfaceHolder mSurfaceHolder;
    protected AbstractMediaPlayerListener listener;
    private AudioManager audioManager;
    private final HeadsetReceiver headsetReceiver;
    private BufferingListener mBufferingListener;
    /**
     * Starts as STOPPED and changes only through setState, which ignores repeated states.
     */
    private PlayerState currentState = PlayerState.STOPPED;
    private boolean isBuffering;
    /**
     * Set when a transient focus loss paused playback. The next full gain resumes and clears it,
     * and abandonAudioFocus clears it without resuming.
     */
    private boolean restoreInterrupted;
    private boolean hasAudioFocus;
    /**
     * Kept apart from the focus flag so the receiver is registered once even while focus requests
     * keep failing, and unregistered once.
     */
    private boolean headsetRegistered;
    private final AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Full gain resumes only playback paused by a transient loss, then falls
                    // through to restore volume. Permanent loss clears the focus flag before stop,
                    // so a subclass stop that calls abandonAudioFocus skips a second abandon but
                    // still unregisters the receiver. Transient loss pauses and marks for resume,
                    // and a can-duck loss drops the volume to 0.2 instead of pausing.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (restoreInterrupted) {
                                resume();
                                restoreInterrupted = false;
                            }
                            // fall through: restore full volume
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                            setVolume(1.0f);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            hasAudioFocus = false;
                            stop();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            restoreInterrupted = true;
                            pause();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            setVolume(0.2f);
                            break;
                        default:
                            break;
                    }
                }
            };
    /**
     * When false, the headset becoming noisy leaves playback running.
     */
    private boolean needHeadsetUnpluggedHandle = true;

    /**
     * Package-private, so only classes in this package can extend it. The receiver is not
     * registered here; that waits for the first tryGetAudioFocus.
     */
    AbstractMediaPlayer(Context context) {
        this.context = context;
        accessibility = new Accessibility();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        playerTimeoutHandler = new PlayerTimeoutHandler();
        headsetReceiver = new HeadsetReceiver();
        headsetReceiver.setAudioBecomingNoisyListener(this);
    }

    /**
     * These defaults report no tracks as null and no subtitle view; back ends that support tracks
     * override them.
     */
    public TrackInfo[] getAudioTrackInfo() {
        return null;
    }

    public TrackInfo[] getSubtitleTrackInfo() {
        return null;
    }

    public View getSubtitleView() {
        return null;
    }

    public abstract void setTrack(TrackInfo track);

    public abstract void setChangeQualityListener(ChangeQualityListener changeQualityListener);

    public abstract void play(Uri uri);

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void destroy();

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract void seekTo(int sec);

    public abstract void setVolume(float volume);

    public PlayerState getState() {
        return currentState;
    }

    public final void setBufferingListener(BufferingListener listener) {
        this.mBufferingListener = listener;
    }

    public void setListener(AbstractMediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setNeedHeadsetUnpluggedHandle(boolean needHandle) {
        this.needHeadsetUnpluggedHandle = needHandle;
    }

    public void setDisplay(SurfaceHolder surfaceHolder) {
        this.mSurfaceHolder = surfaceHolder;
    }

    public long getBufferPosition() {
        return 0;
    }

    /**
     * Only a real change of the flag reaches the listener, so repeated start or end reports are
     * dropped. The flag is updated even with no listener set.
     */
    final void notifyBuffering(boolean buffering) {
        if (isBuffering != buffering) {
            isBuffering = buffering;

            if (mBufferingListener != null) {
                if (isBuffering) {
                    mBufferingListener.startBuffering();
                } else {
                    mBufferingListener.endBuffering();
                }
            }
        }
    }

    /**
     * Repeated states are ignored. A real change first ends any buffering run, so the buffering
     * listener gets endBuffering before onStateChanged is sent.
     */
    protected void setState(PlayerState state) {
        if (this.currentState != state) {
            this.currentState = state;
            notifyBuffering(false);
            Logger.i(LOG_TAG, "State changed: " + this.currentState);

            if (listener != null) {
                listener.onStateChanged(currentState);
            }
        }
    }

    @Override
    public void onAudioBecomingNoisy() {
        if (needHeadsetUnpluggedHandle) {
            pause();
        }
    }

    /**
     * Returns true if focus is held after the call. The headset receiver is registered once, also
     * when focus is denied.
     */
    protected final boolean tryGetAudioFocus() {
        // While focus is held nothing is requested. A denied request leaves the flag false, so the
        // next call asks again.
        if (!hasAudioFocus) {
            hasAudioFocus = audioManager.requestAudioFocus(
                    onAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

            if (!headsetRegistered) {
                headsetReceiver.register(context);
                headsetRegistered = true;
            }
        }

        return hasAudioFocus;
    }

    /**
     * Unregisters the headset receiver; the rest does nothing unless focus is held, and also drops
     * any pending resume from a transient loss.
     */
    protected final void abandonAudioFocus() {
        if (hasAudioFocus) {
            audioManager.abandonAudioFocus(onAudioFocusChangeListener);

            restoreInterrupted = false;
            hasAudioFocus = false;
        }
        if (headsetRegistered) {
            headsetReceiver.unregister(context);
            headsetRegistered = false;
        }
    }

    /**
     * Does nothing when no surface holder has been set.
     */
    protected void clearSurface() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);

            if (mSurfaceHolder != null) {
                mSurfaceHolder.setFormat(PixelFormat.OPAQUE);
            }
        }
    }

    public enum PlayerState {
        STOPPED,
        LOADING,
        LOADED,
        PLAYING,
        PAUSED
    }

    public interface AbstractMediaPlayerListener {
        void onStateChanged(PlayerState state);

        void onError(int errorCode);

        void videoSizeChanged(int width, int height, float pixelWidthRatio);

        void onComplete();
    }

    /**
     * One instance per player, reached through the public accessibility field; the private
     * constructor keeps creation inside the enclosing class.
     */
    public static final class Accessibility {
        public boolean captioningEnable = false;

        private Accessibility() {
        }
    }
}
