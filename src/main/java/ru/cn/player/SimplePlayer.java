/*
 * A FrameLayout that holds a SurfaceView and drives one AbstractMediaPlayer backend, picked by a
 * numeric player type. It also passes the backend's events on to the registered
 * SimplePlayerListeners. Callers set the cast session and player type first, then call play. play
 * reuses or replaces the backend, wires its listeners, display and subtitle view, and sends magnet
 * sources through a BytefogSession. Video sizes reported by the backend feed onLayout, which sizes
 * and centres the surface from the fit mode, crop and zoom. mSeekWhenReady is saved on error and
 * replayed when the backend next reaches LOADED or PLAYING.
 */
package ru.cn.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.FrameLayout;

import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.cn.player.exoplayer.ExoPlayerUtils;
import ru.cn.utils.bytefog.BytefogSession;

public class SimplePlayer extends FrameLayout {
    /**
     * stateChanged, onComplete and onError arrive posted to this view's message queue.
     * videoSizeChanged, the buffering calls and qualityChanged run directly on whatever thread the
     * backend reports from.
     */
    public interface SimplePlayerListener {
        void stateChanged(AbstractMediaPlayer.PlayerState state);

        void videoSizeChanged(int width, int height);

        void startBuffering();

        void endBuffering();

        void onError(int playerType, int errorCode);

        void onComplete();

	    void qualityChanged(int quality);
    }
    /**
     * Режимы масштабирования изображения на экране
     */
    public enum FitMode {
        FIT_TO_WIDTH, // Сохранить пропорции и растянуть по ширине
        FIT_TO_HEIGHT, // Сохранить пропорции и растянуть по высоте
        FIT_TO_SIZE, // Растянуть по размеру
        FIT_TO_USER // Настраиваемый вручную
    }

	// 0 - Android MediaPlayer, 5 - ExoPlayer v2, 105 - Chromecast, -1 - auto select
	private int playerType = 0;
    private AbstractMediaPlayer mediaPlayer = null;
	/**
	 * Position in milliseconds to restore, with 0 meaning none. It is set on error, cleared by the
	 * seek that applies it, and cleared by play when the scheme or path changes.
	 */
	private int mSeekWhenReady;
    private SurfaceHolder mSurfaceHolder;
    private View subtitleView;
	/**
	 * Kept here so that a backend created later by play gets the same setting.
	 */
	private boolean setNeedHeadsetUnpluggedHandle = true;

    private Uri source = null;
    /**
     * Display size after any sample ratio or aspectRatio override. Both stay 0 until the backend
     * reports a size, and until then onLayout fills the whole view.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private FitMode fitMode = FitMode.FIT_TO_USER;

    private float zoom = 1.0f;
    /**
     * Crop percentages that onLayout turns into 100/crop scale factors. At 100 nothing changes; at
     * 80 the picture grows by 1.25.
     */
    private int cropX = 100, cropY = 100;
    /**
     * Forced width/height ratio, where 0 means none; setAspectRatio clamps positive values into
     * 0.5 to 3.
     */
    private float aspectRatio = 0.0f;
	private BytefogSession bytefogSession;

    private AbstractMediaPlayer.AbstractMediaPlayerListener mediaPlayerListener =
            new AbstractMediaPlayer.AbstractMediaPlayerListener() {
        @Override
        public void onComplete() {
	        // The copy fixes which listeners get this event, even if some are added or removed
	        // before the posted Runnable runs. A zero delay still moves delivery onto the view's
	        // queue.
	        final List<SimplePlayerListener> fListeners = new ArrayList<SimplePlayerListener>(listeners);
	        postDelayed(new Runnable() {
		        public void run() {
			        for (SimplePlayerListener listener : fListeners) {
				        listener.onComplete();
			        }
		        }
	        }, 0);
        }

        @Override
        public void onError(final int code) {
	        final List<SimplePlayerListener> fListeners = new ArrayList<SimplePlayerListener>(listeners);
	        // Captured now, so listeners learn which backend type failed even if setPlayerType
	        // changes the field before delivery.
	        final int type = playerType;
	        postDelayed(new Runnable() {
		        public void run() {
			        for (SimplePlayerListener listener : fListeners) {
				        listener.onError(type, code);
			        }
		        }
	        }, 0);
            // Saving the position lets a later play of the same source resume here, through the
            // seek in onStateChanged.
            mSeekWhenReady = mediaPlayer.getCurrentPosition();
        }

        @Override
        public void onStateChanged(final AbstractMediaPlayer.PlayerState state) {
	        final List<SimplePlayerListener> fListeners = new ArrayList<SimplePlayerListener>(listeners);
	        postDelayed(new Runnable() {
		        public void run() {
			        for (SimplePlayerListener listener : fListeners) {
				        listener.stateChanged(state);
			        }
		        }
	        }, 0);

			// Ends and drops any magnet session when playback stops, so the next play starts a
			// fresh one.
			if(state == AbstractMediaPlayer.PlayerState.STOPPED && bytefogSession != null) {
				bytefogSession.stop();
				bytefogSession = null;
			}

			// The pending seek fires at the first LOADED or PLAYING report and is then cleared, so
			// it runs once. Other states leave it pending.
			if(mSeekWhenReady > 0) {
				switch (state) {
					case LOADED:
					case PLAYING:
						mediaPlayer.seekTo(mSeekWhenReady);
						mSeekWhenReady = 0;
						break;
				}
			}
        }

        @Override
        public void videoSizeChanged(int width, int height, float widthHeightRatio) {
            Log.d("SimplePlayer", "Video size detected: " + width + "x" + height + " widthHeightRatio=" + widthHeightRatio);

            // A ratio from the backend wins over the aspectRatio override. For example, 720x576
            // with ratio 1.4222 gives width 1024, because the compound assignment truncates back
            // to int. With no ratio and aspectRatio 1.7778, it gives (int)(1.7778*576) = 1024.
            if(widthHeightRatio > 0) {
                width *= widthHeightRatio;
            } else {
                if(aspectRatio > 0) {
                    width = (int) (aspectRatio * height);
                }
            }

            videoWidth = width;
            videoHeight = height;

            // The surface buffer takes the video size, and requestLayout reruns onLayout so the
            // view is resized to the new size.
            sv.getHolder().setFixedSize(videoWidth, videoHeight);
            for (SimplePlayerListener listener : listeners) {
                listener.videoSizeChanged(width, height);
            }

            requestLayout();
        }
    };

    /**
     * Forwards at once on the caller's thread with no snapshot; the CopyOnWriteArrayList lets
     * iteration run while listeners are added or removed.
     */
    private BufferingListener bufferingListener = new BufferingListener() {
        @Override
        public void startBuffering() {
            for(SimplePlayerListener listener : listeners) {
                listener.startBuffering();
            }
        }

        @Override
        public void endBuffering() {
            for(SimplePlayerListener listener : listeners) {
                listener.endBuffering();
            }
        }
    };

    private SurfaceView sv;
    private List<SimplePlayerListener> listeners =
            new CopyOnWriteArrayList<SimplePlayerListener>();
	private CastSession castSession;

	/**
	 * The holder is remembered so a backend created later in play can be given it. On destroy the
	 * backend's display is cleared so it no longer refers to the old holder.
	 */
	SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
            mSurfaceHolder = null;
			if (mediaPlayer != null)
				mediaPlayer.setDisplay(null);
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceholder) {
            mSurfaceHolder = surfaceholder;
			if (mediaPlayer != null)
				mediaPlayer.setDisplay(mSurfaceHolder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        }
    };

    public SimplePlayer(Context context) {
        this(context, null);
    }

    public SimplePlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimplePlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The surface is the first child, so a subtitle view added later sits above it.
        sv = new SurfaceView(getContext());
        addView(sv);

        sv.getHolder().addCallback(surfaceHolderCallback);
    }

    /**
     * Position and duration queries reach the backend only in these states; in any other state
     * they return 0 or -1.
     */
    private boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                (mediaPlayer.getState() == AbstractMediaPlayer.PlayerState.PLAYING ||
                mediaPlayer.getState() == AbstractMediaPlayer.PlayerState.PAUSED ||
                mediaPlayer.getState() == AbstractMediaPlayer.PlayerState.LOADED));
    }

    public void addListener(SimplePlayerListener listener) {
        listeners.add(listener);
    }

    public long getBufferPosition() {
        return mediaPlayer != null ? mediaPlayer.getBufferPosition() : 0;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
    }

    public FitMode getFitMode() {
        return fitMode;
    }

	public int getPlayerType() { return playerType; }

    public Uri getSource() {
        return source;
    }

    public AbstractMediaPlayer.PlayerState getState() {
        return mediaPlayer != null ? mediaPlayer.getState() : AbstractMediaPlayer.PlayerState.STOPPED;
    }

	/**
	 * Expects play to have created a backend. Returns null unless there is more than one track, so
	 * a single track is reported like none.
	 */
	public TrackInfo[] getSubtitleTrackInfo()
	{
		TrackInfo[] subtitleTrackInfo = mediaPlayer.getSubtitleTrackInfo();
		return subtitleTrackInfo != null && subtitleTrackInfo.length > 1 ? subtitleTrackInfo : null;
	}

	/**
	 * Same rule as the subtitle list: null unless more than one audio track.
	 */
	public TrackInfo[] getTrackInfo()
	{
		TrackInfo[] audioTrackInfo = mediaPlayer.getAudioTrackInfo();
		return  audioTrackInfo != null && audioTrackInfo.length > 1 ? audioTrackInfo : null;
	}

    public float getUserZoom() {
        return zoom;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.getState() == AbstractMediaPlayer.PlayerState.PLAYING;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int sW = right - left;
        int sH = bottom - top;

        int width = sW;
        int height = sH;

        if (videoWidth > 0 && videoHeight > 0) {
            // For example, a crop of 80 gives 1.25 here, which enlarges the picture in every mode
            // except FIT_TO_USER.
            float scaleX = 100.0f / cropX;
            float scaleY = 100.0f / cropY;

            switch (fitMode) {
                case FIT_TO_WIDTH: {
                    // Example: 640x480 video in a 1920x1080 view with cropX 80 gives scale
                    // 1920*1.25/640 = 3.75 and a 2400x1800 surface. The margins below are then
                    // -240 and -360, so the surface spills past both edges equally.
                    float scale = sW * scaleX / videoWidth;
                    width = (int) (videoWidth * scale);
                    height = (int) (videoHeight * scale);
                }
                break;
                case FIT_TO_HEIGHT: {
                    float scale = sH * scaleY / videoHeight;
                    width = (int) (videoWidth * scale);
                    height = (int) (videoHeight * scale);
                }
                break;
                case FIT_TO_SIZE:
                    width *= scaleX;
                    height *= scaleY;
                    break;
                case FIT_TO_USER:
                    // Integer cross-multiplication compares the aspect ratios without floats.
                    // Example: 640x480 video in a 1920x1080 view gives 691200 < 921600, so width
                    // becomes 640*1080/480 = 1440 and height stays 1080, before zoom.
                    if (videoWidth * sH < videoHeight * sW) {
                        width = videoWidth * sH / videoHeight;
                    } else if (videoWidth * sH > videoHeight * sW) {
                        height = videoHeight * sW / videoWidth;
                    }
                    width *= zoom;
                    height *= zoom;
                    break;
            }
        }

        Log.i("SimplePlayer", videoWidth + "x" + videoHeight);

        // Centres the surface; the margins go negative when the surface is larger than the view.
        int leftMargin = (right - left - width) / 2;
        int topMargin = (bottom - top - height) / 2;
        sv.layout(leftMargin, topMargin, leftMargin + width, topMargin + height);

        if (subtitleView != null) {
            // Subtitles always cover the whole view, whatever the fit, crop or zoom.
            subtitleView.layout(0, 0, right - left, bottom - top);
        }
    }

	public void pause() {
		if (isPlaying())
			mediaPlayer.pause();
	}

	public void play(Uri uri) {
		// A change of scheme or path drops the saved seek. Replaying the same source keeps it, so
		// playback resumes after an error. A null new path never counts as a path change.
		if(source != null && (!TextUtils.equals(uri.getScheme(), source.getScheme()) || uri.getPath() != null && !uri.getPath().equals(source.getPath())))
			mSeekWhenReady = 0;

		source = uri;

		boolean needToCreateNewPlayer = mediaPlayer == null;

		if(!needToCreateNewPlayer) {
			// An existing backend is kept only if its class matches playerType; otherwise it is
			// destroyed and replaced.
			needToCreateNewPlayer = playerType == 0 && !(mediaPlayer instanceof AndroidMediaPlayer) ||
					playerType == 105 && !(mediaPlayer instanceof ChromecastPlayer) ||
					playerType == 5 && !(mediaPlayer instanceof ExoV2MediaPlayer);
		}

		// Ask music players to pause
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		getContext().sendBroadcast(i);

		if(needToCreateNewPlayer) {
			if(mediaPlayer != null) {
				mediaPlayer.destroy();
				mediaPlayer = null;
			}

			switch (playerType) {
				case 0:
					mediaPlayer = new AndroidMediaPlayer(getContext());
					break;
				case 5:
					mediaPlayer = new ExoV2MediaPlayer(getContext());
					// Only the ExoPlayer backend gets a quality listener, and it forwards
					// synchronously.
					mediaPlayer.setChangeQualityListener(new ChangeQualityListener() {
						@Override
						public void qualityChanged(int quality) {
							for(SimplePlayerListener listener : listeners) {
								listener.qualityChanged(quality);
							}
						}
					});
					break;
				case 105:
					// Uses castSession as it is at this moment, so setCastSession must come before
					// play.
					mediaPlayer = new ChromecastPlayer(getContext(), castSession);
					break;
			}

			if (mediaPlayer != null) {
				mediaPlayer.setListener(mediaPlayerListener);
				mediaPlayer.setBufferingListener(bufferingListener);
				subtitleView = mediaPlayer.getSubtitleView();

				if (subtitleView != null) {
					addView(subtitleView);
				}

				if (mSurfaceHolder != null) {
					mediaPlayer.setDisplay(mSurfaceHolder);
				}

				mediaPlayer.setNeedHeadsetUnpluggedHandle(setNeedHeadsetUnpluggedHandle);

				// The captioning service is read only from API 19 on; on older versions the
				// backend keeps its own default flag.
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                	CaptioningManager captioningManager =
                            (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);

                	mediaPlayer.accessibility.captioningEnable = captioningManager.isEnabled();
				}
			}
		}

		// For magnet URIs the player does not get the source directly. It plays the URL that the
		// session hands back in onReady. Any earlier session is stopped first, whatever the new
		// source is.
		if(bytefogSession != null) {
			bytefogSession.stop();
			bytefogSession = null;
		}

		if("magnet".equals(source.getScheme())) {
			bytefogSession = new BytefogSession(getContext(), source);

			bytefogSession.setOnErrorListener(new BytefogSession.OnErrorListener() {
				@Override
				public void onError(int errorCode) {
					// Routed through the backend error path, so listeners get it posted with the
					// current type, and the position is saved before stopping.
					mediaPlayerListener.onError(errorCode);
					mediaPlayer.stop();
				}
			});

			bytefogSession.start(new BytefogSession.OnReadyListener() {
				@Override
				public void onReady(String url) {
					// The backend plays the session's URL while source stays the magnet URI.
					// getSource and the next play's comparison therefore still see the magnet.
					mediaPlayer.play(Uri.parse(url));
				}
			});
		} else {
			mediaPlayer.play(source);
		}
	}

    public void play(String address) {
        play(Uri.parse(address));
    }

    public void removeListener(SimplePlayerListener listener) {
        listeners.remove(listener);
    }

    public void resume() {
        // Resumes only from PAUSED; calls in any other state do nothing.
        if (mediaPlayer != null && mediaPlayer.getState() == AbstractMediaPlayer.PlayerState.PAUSED) {
            mediaPlayer.resume();
		}
    }

	public void seekTo(int milliSecond) {
		if (mediaPlayer != null)
			mediaPlayer.seekTo(milliSecond);
	}

    public void setAspectRatio(float ratio) {
        Log.i("SimplePlayer", "Ratio " + ratio);

        aspectRatio = ratio;



        // Example: 4 becomes 3 and 0.3 becomes 0.5, while 0 or negative values are kept and mean
        // no override. The value is only read in videoSizeChanged, so it takes effect at the next
        // size report.
        if(aspectRatio > 0) {
            if(aspectRatio > 3) {
                aspectRatio = 3;
            } else if(aspectRatio < 0.5) {
                aspectRatio = 0.5f;
            }


        }
    }

    public void setAutoCrop(int cropX, int cropY) {
        this.cropX = cropX;
        this.cropY = cropY;
        // Relayout happens at once only in FIT_TO_SIZE; the width and height modes pick up the new
        // crop at their next layout pass.
        if (fitMode == FitMode.FIT_TO_SIZE) {
            requestLayout();
        }
    }

	public final void setCastSession(CastSession castSession) {
		this.castSession = castSession;
	}

	public void setFitMode(FitMode mode) {
        fitMode = mode;
        requestLayout();
    }

	public void setNeedHeadsetUnpluggedHandle(boolean value) {
		setNeedHeadsetUnpluggedHandle = value;

		if(mediaPlayer != null)
			mediaPlayer.setNeedHeadsetUnpluggedHandle(setNeedHeadsetUnpluggedHandle);
	}

	public void setPlayerType(int type) {
        // On API 15 or lower, an ExoPlayer request becomes auto select, which can still pick 5 if
        // ExoPlayerUtils reports it usable.
        if (type == 5 && Build.VERSION.SDK_INT <= 15) {
            type = -1;
        }

		// Auto select: Chromecast if connected, otherwise ExoPlayer if usable, otherwise Android MediaPlayer
		if (type == -1) {
			// Chromecast is chosen only if setCastSession was called earlier with a connected
			// session.
			if (castSession != null && castSession.isConnected()) {
				type = 105;
            } else if (ExoPlayerUtils.isUsable(getContext())) {
				type = 5;
            } else {
                type = 0;
            }
        }

        playerType = type;
    }

    public void setTrack(TrackInfo trackInfo) {
        mediaPlayer.setTrack(trackInfo);
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume);
        }
    }

    /**
     * Unlike zoomIn and zoomOut, any value is accepted here.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
        if (fitMode == FitMode.FIT_TO_USER) {
            requestLayout();
        }
    }

	public void stop() {
		if (mediaPlayer != null)
			mediaPlayer.stop();
	}

    public void zoomIn() {
        // The bound is checked before the step, so zoom can end one step past it; from 1.45 it
        // goes to 1.55.
        if (fitMode == FitMode.FIT_TO_USER && zoom < 1.5f) {
            zoom += 0.1f;
            requestLayout();
        }
    }

    public void zoomOut() {
        // Same as zoomIn in reverse: from 0.55 one step gives about 0.45.
        if (fitMode == FitMode.FIT_TO_USER && zoom > 0.5f) {
            zoom -= 0.1f;
            requestLayout();
        }
    }
}
