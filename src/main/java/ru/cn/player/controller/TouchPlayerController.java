/*
 * Extends PlayerController to turn gestures on the video into player actions. A single tap shows
 * or hides the controls, a double tap clicks the fullscreen button, a horizontal fling seeks, and
 * a vertical drag on the right side changes the music stream volume. Seek and volume gestures work
 * only in fullscreen. Fullscreen state also drives immersive mode: hiding the controls in
 * fullscreen turns it on and showing them turns it off. While the controls are hidden, a swipe
 * seek shows a short overlay text that a delayed handler message clears after two seconds.
 */
package ru.cn.player.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.cn.FullScreenActivity;
import ru.cn.api.tv.replies.Telecast;
import ru.cn.player.SimplePlayer;

public class TouchPlayerController extends PlayerController implements Handler.Callback {
    public ImageButton playerMoreMenu;
    private ImageButton fullScreenButton;
    private ImageButton fitToButton;
    private TextView titleView;
    public ImageButton minimizeButton;

    private boolean isFullscreen = false;
    private boolean enableTouches = true;

    private AudioManager audioManager;
    /**
     * Number of volume steps for a drag across the full view height. The constructor overwrites
     * this static value with the music stream's maximum volume.
     */
    private static int VOLUME_GRADES_PER_HEIGHT = 6;

    private GestureDetector gestureDetector;

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // The accumulated distances are cleared in onDown at the start of each gesture.
        float cumulativeDistanceX, cumulativeDistanceY;
        // Set on touch-down only when the touch starts in the right 40% of the width and more than
        // 30 px from the top and bottom edges. A seek fling clears it.
        private boolean canTrackVolume;
        // Set once a drag has changed the volume, so a fling ending the same gesture does not also
        // seek.
        private boolean trackingVolume;

        @Override
        public boolean onDown(MotionEvent e) {
            // volume is tracked only in the right part of the view
            canTrackVolume = e.getX() > getWidth() * 0.6F &&
                    e.getY() > 30 && e.getY() < getHeight() - 30;
            trackingVolume = false;
            cumulativeDistanceX = 0;
            cumulativeDistanceY = 0;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isFullscreen) {
                cumulativeDistanceX += distanceX;
                cumulativeDistanceY += distanceY;

                // Direction is judged only after more than 20 px of vertical motion has built up.
                if (canTrackVolume && Math.abs(cumulativeDistanceY) > 20) {
                    float slopeRatio = cumulativeDistanceX / cumulativeDistanceY;

                    // Example: 3 px sideways over 25 px vertical gives a ratio of 0.12, which
                    // counts as a volume drag. 10 px over 25 gives 0.4, so both sums reset.
                    if (Math.abs(Math.abs(slopeRatio)) < 0.2F) {
                        // Example: a maximum volume of 15, a height of 1000 and 70 px upward give
                        // 15*70/1000 = 1.05, or 1 step up. Less than one step truncates to 0, and
                        // the distance keeps building up.
                        int grades = (int) (VOLUME_GRADES_PER_HEIGHT * cumulativeDistanceY / getHeight());
                        if (grades != 0) {
                            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + grades, AudioManager.FLAG_SHOW_UI);
                            trackingVolume = true;
                            cumulativeDistanceY = 0;
                            cumulativeDistanceX = 0;
                        }
                    } else {
                        cumulativeDistanceY = 0;
                        cumulativeDistanceX = 0;
                    }
                }
            }

            // Returning false lets onTouchEvent also pass the event to PlayerController's own
            // touch handling.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (isFullscreen && !trackingVolume) {
                float dy = e2.getY() - e1.getY();
                float dx = e2.getX() - e1.getX();
                // A fling seeks only if it is mostly horizontal, longer than 100 px and faster
                // than 100 px per second.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > 100 &&
                        Math.abs(velocityX) > 100) {
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }

                    canTrackVolume = false;

                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!isShowing()) {
                show();
            } else {
                if (!alwaysShow) {
                    hide();
                }
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            fullScreenButton.performClick();
            return true;
        }
    };

    private TextView swipeOverlay;
    private Handler handler;

    public TouchPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);

        hideTimeout = 5000;

        handler = new Handler(this);

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Each new instance sets the shared static to its own music stream maximum, so one drag
        // across the full height can span the whole range.
        VOLUME_GRADES_PER_HEIGHT = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        gestureDetector = new GestureDetector(context, gestureListener);
        // With long press off, a finger held still and then dragged keeps producing scroll events.
        gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * A zero or negative duration means there is nothing to seek, so the swipe does nothing.
     * Example: at 10000 ms, going back 15 s gives -5000, clamped to 0.
     */
    private void onSwipeLeft() {
        long duration = mPlayer.getDuration();
        if (duration > 0) {
            int page = 15;
            int newPos = mPlayer.getCurrentPosition() - page * 1000;
            if (newPos < 0) newPos = 0;

            mPlayer.seekTo(newPos);

            // если контролы скрыты, показываем, на сколько переключились
            if (!isShowing()) {
                swipeOverlay.setText(String.format(getContext().getString(2131624200), page));
                swipeOverlay.setVisibility(VISIBLE);
                // Message 1 hides the overlay after 2 seconds; handleMessage handles it.
                handler.sendEmptyMessageDelayed(1, 2000);
            }
        }
    }

    /**
     * Seeks forward 30 s only while the target is within the duration. Example: at 80000 ms of a
     * 100000 ms item the target is 110000, so nothing happens.
     */
    private void onSwipeRight() {
        long duration = mPlayer.getDuration();
        if (duration > 0) {
            int page = 30;
            int newPos = mPlayer.getCurrentPosition() + page * 1000;
            if (newPos <= duration) {
                mPlayer.seekTo(newPos);

                // если контролы скрыты, показываем, на сколько переключились
                if (!isShowing()) {
                    swipeOverlay.setText(String.format(getContext().getString(2131624201), page));
                    swipeOverlay.setVisibility(VISIBLE);
                    handler.sendEmptyMessageDelayed(1, 2000);
                }
            }
        }
    }

    private void setImmersive(boolean enable) {
        // The cast requires this view to be created with a FullScreenActivity as its context.
        FullScreenActivity activity = (FullScreenActivity) getContext();
        if (activity != null) {
            activity.enableImmersive(enable);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first key-down of a press toggles play/pause. Repeats and key-ups are still
        // consumed.
        boolean down = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        boolean handled;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                if (down) {
                    doPauseResume();
                }

                handled = true;
                break;
            default:
                handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    @Override
    protected int getLayout() {
        return 2131493023;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only message 1 from this view's own handler hides the swipe overlay. All other messages
        // go to PlayerController's handling.
        if (msg.getTarget() == handler) {
            switch (msg.what) {
                case 1:
                    swipeOverlay.setVisibility(GONE);
                    return true;
            }
        }

        return super.handleMessage(msg);
    }

    @Override
    public void hide() {
        // Once the controls are gone in fullscreen, immersive mode comes back so the video fills
        // the screen.
        super.hide();

        if (isFullscreen) {
            setImmersive(true);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        fullScreenButton = (ImageButton) findViewById(2131296471);
        fitToButton = (ImageButton) findViewById(2131296458);
        minimizeButton = (ImageButton) findViewById(2131296598);
        playerMoreMenu = (ImageButton) findViewById(2131296599);
        titleView = (TextView) findViewById(2131296389);
        swipeOverlay = (TextView) findViewById(2131296681);

        if (buttonPrev != null) {
            // A tap calls prev and the seeking callback calls Rew. The next button mirrors this
            // with next and Ffwd.
            buttonPrev.setOnTouchListener(new SmartSeekerTouchListener() {
                @Override
                protected void onClick() {
                    prev();
                }

                @Override
                protected void onSeeking() {
                    Rew();
                }
            });
        }

        if (buttonNext != null) {
            buttonNext.setOnTouchListener(new SmartSeekerTouchListener() {
                @Override
                protected void onClick() {
                    next();
                }

                @Override
                protected void onSeeking() {
                    Ffwd();
                }
            });
        }
    }

    @Override
    protected void onTelecastChanged(Telecast telecast) {
        super.onTelecastChanged(telecast);

        // A null telecast clears the title.
        titleView.setText(telecast != null ? telecast.title : null);
    }

    @Override
    protected boolean shouldHideRootContainer() {
        return false;
    }

    @Override
    public void show() {
        // Immersive mode is turned off while the controls are visible.
        super.show();

        setImmersive(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;

        // With touches disabled, every event is consumed without any gesture or inherited
        // handling.
        if (!enableTouches) {
            handled = true;
        } else {
            // Multi-touch events are left unhandled, so two-finger input never drives volume or
            // seek.
            if (event.getPointerCount() > 1) {
                handled = false;
            } else {
                handled = gestureDetector.onTouchEvent(event);

                if (!handled) {
                    handled = super.onTouchEvent(event);
                }
            }
        }

        return handled;
    }

    public void setFitMode(SimplePlayer.FitMode mode) {
        // Only width and height set an icon. Size and user leave the button's previous icon as it
        // is.
        switch (mode) {
            case FIT_TO_WIDTH:
                fitToButton.setImageResource(2131231430);
                break;
            case FIT_TO_HEIGHT:
                fitToButton.setImageResource(2131231431);
                break;
            case FIT_TO_SIZE:
                break;
            case FIT_TO_USER:
                break;
        }
    }


    public void setFitModeClickListener(View.OnClickListener listener) {
        fitToButton.setOnClickListener(listener);
    }

    public void setFullScreen(boolean value) {
        isFullscreen = value;

        // In fullscreen, parent views are asked not to intercept this view's touches, so drags
        // reach the gesture detector.
        requestDisallowInterceptTouchEvent(value);

        // Immersive mode starts at once only if the controls are hidden; otherwise it starts when
        // hide runs.
        if (isFullscreen && !isShowing()) {
            setImmersive(true);
        }

        fullScreenButton.setSelected(value);
        // The fit button and title show only in fullscreen, and the minimize button only outside
        // it.
        fitToButton.setVisibility(value ? VISIBLE : GONE);
        titleView.setVisibility(value ? VISIBLE : GONE);
        minimizeButton.setVisibility(value ? GONE : VISIBLE);
    }

    public void setOnFullScreenButtonListener(View.OnClickListener listener) {
        fullScreenButton.setOnClickListener(listener);
    }

    public void setTouchesEnabled(boolean enabled) {
        enableTouches = enabled;
    }
}
