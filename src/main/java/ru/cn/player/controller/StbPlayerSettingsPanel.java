/*
 * Shows a remote-control settings strip with subtitle, audio track, volume and four fit-mode
 * buttons, and passes each choice to a Listener. Key events drive it. Left and right move focus
 * along a fixed chain of buttons, the zoom key cycles the fit mode, and up and down zoom once the
 * user fit mode has been armed by clicking its button. currentMode holds the active fit mode:
 * button clicks, the zoom key and setFitMode update it, and requestFocus reads it to put focus on
 * the matching button. The listener is called directly from clicks, hover and the zoom key, so
 * setListener must run before any of these can happen.
 */
package ru.cn.player.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.cn.player.SimplePlayer;

public class StbPlayerSettingsPanel extends FrameLayout {
    private Listener listener = null;
    private Button subtitle;
    private Button audio;
    private ImageButton volume;
    private ImageButton fitToSize;
    private ImageButton fitToUser;
    private ImageButton fitToWidth;
    private ImageButton fitToHeight;
    /**
     * Last fit mode chosen by a click, the zoom key or setFitMode. requestFocus switches on it, so
     * it needs a value before the panel takes focus.
     */
    private SimplePlayer.FitMode currentMode;
    /**
     * True while up and down zoom through the listener. Each click on the user-fit button flips
     * it, and any left or right move or a call to setFitMode clears it.
     */
    private boolean userFitModeActivated;
    /**
     * Holds the last zoom toast so that the next zoom key press can cancel it before showing a new
     * one, rather than stacking toasts.
     */
    private Toast zoomToast;

    public StbPlayerSettingsPanel(Context context) {
        super(context);
    }

    public StbPlayerSettingsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only this constructor inflates the panel's layout into itself; onFinishInflate then
        // binds the buttons from that layout.
        inflater.inflate(2131492989, this);
    }

    public StbPlayerSettingsPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public StbPlayerSettingsPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // On every generic motion event, hovering the user-fit button reports FIT_TO_USER again;
        // any other such event moves focus one step back along the chain. The event is then passed
        // on to the children in both cases.
        if (fitToUser.isHovered()) {
            listener.fitModeChanged(SimplePlayer.FitMode.FIT_TO_USER);
        } else {
            selectPrevSettingsElement();
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        // Only the first ACTION_DOWN of a press acts, so a held key or a key-up triggers no
        // action; the cases still consume those events.
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        SimplePlayer.FitMode newMode = null;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (down && listener != null) {
                    selectPrevSettingsElement();
                }

                // Left and right are consumed even when no move happened, so default focus search
                // never takes focus out of the panel with these keys.
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (down && listener != null) {
                    selectNextSettingsElement();
                }

                handled = true;
                break;
            case KeyEvent.KEYCODE_ZOOM_IN:
                // cycles height -> width -> size -> height
                if (currentMode == SimplePlayer.FitMode.FIT_TO_HEIGHT) {
                    newMode = SimplePlayer.FitMode.FIT_TO_WIDTH;
                } else if (currentMode == SimplePlayer.FitMode.FIT_TO_WIDTH) {
                    newMode = SimplePlayer.FitMode.FIT_TO_SIZE;
                } else if (currentMode == SimplePlayer.FitMode.FIT_TO_SIZE || currentMode == SimplePlayer.FitMode.FIT_TO_USER) {
                    newMode = SimplePlayer.FitMode.FIT_TO_HEIGHT;
                }

                if (down && newMode != null) {
                    currentMode = newMode;
                    listener.fitModeChanged(currentMode);

                    // The toast appears only while the panel is off screen, when the focused
                    // button cannot show which mode was picked.
                    if (!isShown()) {
                        showZoomToast(newMode);
                    }
                }

                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Zoom applies only while user fit mode is armed and its button has focus;
                // otherwise up is ordinary focus navigation.
                if (down && userFitModeActivated && fitToUser.isFocused()) {
                    listener.zoomIn();
                    handled = true;
                } else {
                    handled = super.dispatchKeyEvent(event);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (down && userFitModeActivated && fitToUser.isFocused()) {
                    listener.zoomOut();
                    handled = true;
                } else {
                    handled = super.dispatchKeyEvent(event);
                }
                break;
            default:
                handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every key, hover and focus method uses these views, so each lookup must find its view in
        // the inflated layout.
        subtitle = (Button) findViewById(2131296678);
        audio = (Button) findViewById(2131296299);
        volume = (ImageButton) findViewById(2131296727);
        fitToSize = (ImageButton) findViewById(2131296462);
        fitToUser = (ImageButton) findViewById(2131296464);
        fitToHeight = (ImageButton) findViewById(2131296460);
        fitToWidth = (ImageButton) findViewById(2131296466);

        fitToHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMode = SimplePlayer.FitMode.FIT_TO_HEIGHT;
                listener.fitModeChanged(SimplePlayer.FitMode.FIT_TO_HEIGHT);
            }
        });

        fitToWidth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMode = SimplePlayer.FitMode.FIT_TO_WIDTH;
                listener.fitModeChanged(SimplePlayer.FitMode.FIT_TO_WIDTH);
            }
        });

        fitToSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMode = SimplePlayer.FitMode.FIT_TO_SIZE;
                listener.fitModeChanged(SimplePlayer.FitMode.FIT_TO_SIZE);
            }
        });

        fitToUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMode = SimplePlayer.FitMode.FIT_TO_USER;
                listener.fitModeChanged(SimplePlayer.FitMode.FIT_TO_USER);
                // The first click arms up/down zoom and a second click disarms it. The mode stays
                // FIT_TO_USER either way.
                userFitModeActivated = !userFitModeActivated;
            }
        });

        audio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.audioTracks();
            }
        });

        subtitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.subtitle();
            }
        });

        volume.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.volume();
            }
        });
    }

    /**
     * Ignores direction and previous rect and always focuses the button for currentMode.
     * View.requestFocus() without arguments also ends up here, which is how setFitMode moves
     * focus.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        boolean r;

        switch (currentMode) {
            case FIT_TO_HEIGHT:
                r = fitToHeight.requestFocus();
                break;
            case FIT_TO_WIDTH:
                r = fitToWidth.requestFocus();
                break;
            case FIT_TO_SIZE:
                r = fitToSize.requestFocus();
                break;
            case FIT_TO_USER:
                r = fitToUser.requestFocus();
                break;
            default:
                r = false;
        }

        return r;
    }

    /**
     * Syncs the panel with a mode chosen elsewhere: it disarms user zoom and moves focus to that
     * mode's button.
     */
    public void setFitMode(SimplePlayer.FitMode mode) {
        currentMode = mode;
        userFitModeActivated = false;
        requestFocus();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * GONE makes isShown false, which makes the left/right chain skip the audio button.
     */
    public void showAudioTracks(boolean show) {
        audio.setVisibility(show ? VISIBLE : GONE);
    }

    public void showSubstitles(boolean show) {
        subtitle.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Chain forward: subtitle, audio if shown, height, width, size, user, volume. Volume is the
     * end; from it, or from an unlisted view, focus stays put.
     */
    private void selectNextSettingsElement() {
        userFitModeActivated = false;

        if (subtitle.isFocused()) {
            if (audio.isShown()) {
                audio.requestFocus();
            } else {
                fitToHeight.requestFocus();
            }
        } else if (audio.isFocused()) {
            fitToHeight.requestFocus();
        } else if (fitToHeight.isFocused()) {
            fitToWidth.requestFocus();
        } else if (fitToWidth.isFocused()) {
            fitToSize.requestFocus();
        } else if (fitToSize.isFocused()) {
            fitToUser.requestFocus();
        } else if (fitToUser.isFocused()) {
            volume.requestFocus();
        }
    }

    /**
     * Reverse chain. From the height button, focus goes to audio if shown, else to subtitle if
     * shown, else stays. From subtitle nothing moves.
     */
    private void selectPrevSettingsElement() {
        userFitModeActivated = false;

        if (fitToHeight.isFocused()) {
            if (audio.isShown()) {
                audio.requestFocus();
            } else if (subtitle.isShown()) {
                subtitle.requestFocus();
            }
        } else if (audio.isFocused()) {
            if (subtitle != null) subtitle.requestFocus();
        } else if (fitToWidth.isFocused()) {
            fitToHeight.requestFocus();
        } else if (fitToSize.isFocused()) {
            fitToWidth.requestFocus();
        } else if (fitToUser.isFocused()) {
            fitToSize.requestFocus();
        } else if (volume.isFocused()) {
            fitToUser.requestFocus();
        }
    }

    /**
     * Only called from the zoom key, whose cycle never yields FIT_TO_USER. So one of the three
     * branches always picks the icon and text.
     */
    private void showZoomToast(SimplePlayer.FitMode mode) {
        if (zoomToast != null) {
            zoomToast.cancel();
        }

        int iconRes = 0;
        int textRes = 0;

        if (mode == SimplePlayer.FitMode.FIT_TO_HEIGHT) {
            iconRes = 2131231377;
            textRes = 2131624124;
        } else if (mode == SimplePlayer.FitMode.FIT_TO_WIDTH) {
            iconRes = 2131231389;
            textRes = 2131624127;
        } else if (mode == SimplePlayer.FitMode.FIT_TO_SIZE) {
            iconRes = 2131231381;
            textRes = 2131624126;
        }

        zoomToast = Toast.makeText(getContext(), textRes, Toast.LENGTH_SHORT);
        // Centers the toast, shifted 150 pixels down on the vertical axis.
        zoomToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 150);

        // The cast requires the toast's default view to be a LinearLayout. The icon is inserted at
        // index 0 so it sits before the message text.
        LinearLayout sh = (LinearLayout) zoomToast.getView();
        ImageView image = new ImageView(getContext());
        image.setImageResource(iconRes);
        sh.addView(image, 0);
        zoomToast.show();
    }

    /**
     * Receives the panel's actions. fitModeChanged fires for button clicks, the zoom key and
     * hovering over the user-fit button.
     */
    public interface Listener {
        void subtitle();
        void audioTracks();
        void volume();
        void fitModeChanged(SimplePlayer.FitMode mode);
        void zoomIn();
        void zoomOut();
    }
}
