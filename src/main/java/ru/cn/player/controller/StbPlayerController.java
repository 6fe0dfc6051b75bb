/*
 * Set-top-box player controller that adds remote-key handling and a vertical stack of panels
 * switched by PanelAnimator: playback, optional related items, and audio/subtitle settings. It
 * also adds a tooltip describing where the prev and next buttons lead. onFinishInflate creates the
 * tooltip, finds panels and buttons, and installs the default two-panel stack; setRelatedItems
 * later rebuilds the stack. Keys go to the base dispatch first, and only unhandled ones reach
 * handleKeyEvent. The showPrev/showNext flags record which button owns the tooltip, so
 * requestFocus returns focus there; hide() clears them.
 */
package ru.cn.player.controller;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cn.api.tv.replies.Telecast;
import ru.cn.player.SimplePlayer;
import ru.cn.utils.KidsObject;

public class StbPlayerController extends PlayerController {

    private MediaInfoPanel mediaInfoPanel;
    private MediaTooltipView mediaTooltip;
    /**
     * True while the prev tooltip is shown for a focused or hovered prev button; steers
     * requestFocus back to that button.
     */
    private boolean showPrev;
    private boolean showNext;
    private View playerPanel;
    private StbPlayerSettingsPanel playerSettingsPanel;
    private StbPlayerRelatedPanel playerRelatedPanel;
    private PanelAnimator panelAnimator;
    private ImageButton blockedButton;
    /**
     * Fixed left-to-right order of the control row, used to chain focus and to give focus to a
     * hovered button.
     */
    private List<? extends View> focusableButtons;
    /**
     * Left padding of the tooltip for the prev and next buttons; read once from resources.
     */
    private int prevMediaPaddingLeft;
    private int nextMediaPaddingLeft;
    private boolean isKidsMode;

    public StbPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once; onFinishInflate uses it to show or hide the blocked-content button.
        isKidsMode = KidsObject.isKidsMode(context);

        prevMediaPaddingLeft = getResources().getDimensionPixelSize(R.dimen.media_tooltip_prev_margin_left);
        nextMediaPaddingLeft = getResources().getDimensionPixelSize(R.dimen.media_tooltip_next_margin_left);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only keys that the base dispatch leaves unhandled are processed here.
        return super.dispatchKeyEvent(event) || handleKeyEvent(event);
    }

    private boolean handleKeyEvent(KeyEvent event) {
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        // pressed excludes auto-repeats, so holding a key does not keep switching panels or
        // re-send zoom.
        boolean pressed = keyDown && event.getRepeatCount() == 0;
        boolean handled = false;

        if (keyDown) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    next();
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    prev();
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    // Consumed even when the button is missing; focus moves to it only when it
                    // exists.
                    Ffwd();
                    if (buttonFfwd != null) {
                        buttonFfwd.requestFocus();
                    }
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    Rew();
                    // Handled when there is no rewind button; otherwise it is handled only if the
                    // button accepted focus.
                    handled = buttonRew == null || buttonRew.requestFocus();
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    doPauseResume();
                    handled = true;
                    break;


                case KeyEvent.KEYCODE_ZOOM_IN:
                    if (pressed) {
                        // Only the first press is forwarded, but repeats are still consumed so
                        // they go nowhere else.
                        playerSettingsPanel.dispatchKeyEvent(event);
                    }
                    handled = true;
                    break;

                default:
                    // Up/down switch panels only while the controller is visible; when the
                    // animator cannot move, the key stays unhandled.
                    if (pressed && isShown()) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                if (panelAnimator.down())
                                    handled = true;
                                break;

                            case KeyEvent.KEYCODE_DPAD_UP:
                                if (panelAnimator.up())
                                    handled = true;
                                break;
                        }
                    }
                    break;
            }
        }

        return handled;
    }

    @Override
    protected void onChannelChanged(String title, String number) {
        mediaInfoPanel.setChannel(title, number);
    }

    @Override
    protected void onTelecastChanged(Telecast telecast) {
        mediaInfoPanel.setTelecast(telecast);
    }

    @Override
    public void show() {
        // Captured before super.show() changes visibility, to tell a fresh show from a repeated
        // one.
        boolean wasShown = isShown();

        super.show();

        // Resetting only on the hidden-to-shown change keeps the current panel when show() is
        // called while already visible.
        if (!wasShown) {
            panelAnimator.reset();
        }
    }

    @Override
    public void hide() {
        super.hide();

        // With both flags cleared, the next requestFocus lands on play/pause instead of prev or
        // next.
        showNext = false;
        showPrev = false;
        hideMediaTooltip();
    }

    @Override
    public void updateControls() {
        // Captured before the base update, which may disable or hide the focused button.
        View prevFocused = findFocus();

        super.updateControls();

        mediaInfoPanel.setTelecast(currentTelecast);

        updateFocusNavigation();

        // If focus moved away from a button that is now disabled or hidden, focus is placed again
        // through this class's requestFocus (prev, next or play/pause). A focus that merely moved
        // between enabled buttons is left alone.
        boolean focusChanged = prevFocused != null && prevFocused != findFocus();
        if (focusChanged && (!prevFocused.isEnabled() || !prevFocused.isShown())) {
            requestFocus();
        }
    }

    private void showPrevWrapper() {
        // Acts only while prev is focused or hovered; a delayed call from prev() does nothing once
        // the user has moved on.
        if (buttonPrev.hasFocus() || buttonPrev.isHovered()) {
            showPrev = true;
            // Preference order: start over the current telecast, jump to previous media, then
            // start over if seekable. When none applies it throws IllegalStateException, so the
            // button must only be reachable when one of these holds.
            if (canStartOver()) {
                showMediaTooltip(currentTelecast,
                        getResources().getString(R.string.start_over), prevMediaPaddingLeft);

            } else if (hasPreviousMedia()) {
                showMediaTooltip(prevTelecast,
                        getResources().getString(R.string.btn_beginning_channel), prevMediaPaddingLeft);

            } else if (seekable()) {
                showMediaTooltip(currentTelecast,
                        getResources().getString(R.string.start_over), prevMediaPaddingLeft);

            } else {
                throw new IllegalStateException("Prev button selected but there is no media");
            }
        }
    }

    private void showNextWrapper() {
        if (buttonNext.hasFocus() || buttonNext.isHovered()) {
            showNext = true;
            // Going live takes priority over the next media; it throws when neither is possible.
            if (canGoLive()) {
                showMediaTooltip(currentTelecast,
                        getResources().getString(R.string.btn_watch_live), nextMediaPaddingLeft);

            } else if (hasNextMedia()) {
                showMediaTooltip(nextTelecast,
                        getResources().getString(R.string.btn_next_channel), nextMediaPaddingLeft);

            } else {
                throw new IllegalStateException("Next button selected but there is no media");
            }
        }
    }

    public void setRelatedItems(String title, Cursor cursor) {
        playerRelatedPanel.setRelatedItems(cursor);
        String settingsPanelTitle = getContext().getString(R.string.audio_subtitles);

        // A null cursor gives two panels (playback, settings); otherwise the related panel with
        // the given title goes between them.
        if (cursor == null)
            panelAnimator.setPanels(new PanelAnimator.PanelInfo(playerPanel, null),
                    new PanelAnimator.PanelInfo(playerSettingsPanel, settingsPanelTitle));
        else
            panelAnimator.setPanels(new PanelAnimator.PanelInfo(playerPanel, null),
                    new PanelAnimator.PanelInfo(playerRelatedPanel, title),
                    new PanelAnimator.PanelInfo(playerSettingsPanel, settingsPanelTitle));

        // A visible controller is reset right away so the new stack takes effect; a hidden one is
        // reset by the next show().
        if (isShown())
            panelAnimator.reset();
    }

    @Override
    protected int getLayout() {
        return R.layout.player_controller_stb;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Created in code, added as the last child with wrap-content size, and kept hidden until a
        // prev/next tooltip is needed.
        mediaTooltip = new MediaTooltipView(getContext());
        mediaTooltip.setVisibility(GONE);
        addView(mediaTooltip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mediaInfoPanel = (MediaInfoPanel) findViewById(R.id.mediaInfoPanel);

        playerSettingsPanel = (StbPlayerSettingsPanel) findViewById(R.id.playerSettingsPanel);
        playerRelatedPanel = (StbPlayerRelatedPanel) findViewById(R.id.playerRelatedPanel);
        playerPanel = findViewById(R.id.playerPanel);

        TextView panelTitle = (TextView) findViewById(R.id.playerPanelTitle);
        panelAnimator = new PanelAnimator(getContext(), panelTitle);
        String settingsPanelTitle = getContext().getString(R.string.audio_subtitles);
        // Default stack until setRelatedItems supplies related items.
        panelAnimator.setPanels(new PanelAnimator.PanelInfo(playerPanel, null),
                new PanelAnimator.PanelInfo(playerSettingsPanel, settingsPanelTitle));

        // Focus gain shows the tooltip; focus loss clears the flag so requestFocus no longer
        // returns to this button.
        buttonPrev.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showPrevWrapper();
                } else {
                    showPrev = false;
                    hideMediaTooltip();
                }
            }
        });

        buttonNext.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showNextWrapper();
                } else {
                    showNext = false;
                    hideMediaTooltip();
                }
            }
        });

        // Select or enter on the button triggers fast forward on key down. Returning false lets
        // the event continue to the button's own handling.
        buttonFfwd.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
                if (keyDown && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER)) {

                    Ffwd();
                }

                return false;
            }
        });

        buttonRew.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
                if (keyDown && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER)) {

                    Rew();
                }

                return false;
            }
        });


        blockedButton = findViewById(R.id.btn_blocked);
        // The blocked-content button is visible only in kids mode; when hidden,
        // updateFocusNavigation leaves it out of the chain.
        if (isKidsMode)
            blockedButton.setVisibility(VISIBLE);
        else
            blockedButton.setVisibility(GONE);


        // List order decides the left/right focus chain built in updateFocusNavigation.
        focusableButtons = Arrays.asList(blockedButton, favouriteStar, buttonPrev,
                buttonRew, buttonPlayPause, buttonFfwd, buttonNext);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean handled = super.onGenericMotionEvent(event);

        if (!handled) {
            // A negative vertical scroll moves down and is always consumed. A zero or positive one
            // moves up and is consumed only if the animator moved.
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                handled = true;
                if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                    panelAnimator.down();
                } else {
                    if (!panelAnimator.up()) {
                        handled = false;
                    }
                }
            }
        }

        return handled;
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        boolean handled = super.dispatchHoverEvent(event);

        if (handled) {
            // Hovering an enabled, visible button gives it focus, which also fires the prev/next
            // focus listeners and their tooltip.
            for (View view : focusableButtons) {
                if (view.isEnabled() && view.isShown() && view.isHovered()) {
                    view.requestFocus();
                }
            }
        }

        return handled;
    }

    @Override
    public void prev() {
        super.prev();

        // Refreshes the prev tooltip 600 ms later; the wrapper does nothing if prev is no longer
        // focused or hovered.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showPrevWrapper();
            }
        }, 600);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Priority is prev, then next, then play/pause; direction and rect are ignored.
        return showPrev ? buttonPrev.requestFocus() :
                showNext ? buttonNext.requestFocus() :
                        buttonPlayPause.requestFocus();
    }

    private void hideMediaTooltip() {
        mediaTooltip.setVisibility(GONE);
    }

    private void showMediaTooltip(Telecast telecast, String title, int paddingLeft) {
        mediaTooltip.setVisibility(VISIBLE);
        // Top padding is the same for both tooltips; only the left padding depends on the button.
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.media_tooltip_margin_top);
        mediaTooltip.setPadding(paddingLeft, paddingTop, 0, 0);
        mediaTooltip.configure(title, telecast);
    }

    // Chains left/right focus through the currently enabled and visible buttons
    private void updateFocusNavigation() {
        List<View> enabledFocusable = new ArrayList<>();

        for (View view : focusableButtons) {
            if (view.isEnabled() && view.isShown()) {
                enabledFocusable.add(view);
            }
        }

        for (int i = 0; i < enabledFocusable.size(); ++i) {

            View view = enabledFocusable.get(i);

            // The end buttons point to themselves, so pressing left on the first or right on the
            // last keeps focus. With enabled A, B, C: A gets left A and right B, B gets A and C,
            // and C gets B and C.
            int nextLeftId = view.getId();
            if (i > 0) {
                nextLeftId = enabledFocusable.get(i - 1).getId();
            }

            view.setNextFocusLeftId(nextLeftId);

            int nextRightId = view.getId();
            if ((i + 1) < enabledFocusable.size()) {
                nextRightId = enabledFocusable.get(i + 1).getId();
            }

            view.setNextFocusRightId(nextRightId);
        }

    }

    public void showAudioTracks(boolean available) {
        playerSettingsPanel.showAudioTracks(available);
    }

    public void showSubstitles(boolean available) {
        playerSettingsPanel.showSubstitles(available);
    }

    public void setFitMode(SimplePlayer.FitMode mode) {
        playerSettingsPanel.setFitMode(mode);
    }

    public void setRelatedListener(StbPlayerRelatedPanel.Listener listener) {
        this.playerRelatedPanel.setListener(listener);
    }

    public void setSettingsListener(StbPlayerSettingsPanel.Listener listener) {
        this.playerSettingsPanel.setListener(listener);
    }

    public void changeBlockedStateChannel(boolean state) {
        // The activated state of the button shows the channel's blocked state.
        blockedButton.setActivated(state);
    }

    public void setBlockedContentListener(View.OnClickListener listener){
        blockedButton.setOnClickListener(listener);
    }

}
