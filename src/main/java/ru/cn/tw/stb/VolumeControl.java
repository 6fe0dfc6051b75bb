/*
 * Volume overlay for the music stream that keeps its own level apart from the system level. The
 * constructor records the system level and applies the level and mute flag saved in its own
 * preferences file. Keys, scroll, the seek bar and the icon then change the stream, and updateView
 * mirrors the stream in the text, seek bar and icon. Hiding the window saves the control's level
 * and mute flag and restores the system level; showing it again reapplies the saved level.
 */
package ru.cn.tw.stb;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.R;

import ru.cn.utils.Logger;

public class VolumeControl extends LinearLayout {
    private AudioManager audioManager;
    private TextView volumeText;
    private ImageView volumeImage;
    private SeekBar seekBar;
    /**
     * Seek bar changes are applied to the stream only while a listener is set.
     */
    private VolumeControlListener listener;
    /**
     * True while the control holds the stream at 0 by its own mute; kept in step with the saved
     * "mute" preference.
     */
    private boolean volumeMuted = false;
    private int systemVolumeLevel;
    /**
     * Set when the window goes GONE, so that VISIBLE reapplies the control's level only after a
     * real hide, not on first show.
     */
    private boolean windowHidden = false;

    public static interface VolumeControlListener {
        void change();
    }

    public VolumeControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.volume_control, this);

        // Read before saveVolume below overwrites it, so this is the previous session's level; -1
        // means none was ever saved.
        int lastVolumeLevel = getSavedVolume();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Records the volume in effect before this control changes it. onWindowVisibilityChanged
        // puts this level back when hidden.
        systemVolumeLevel = currentVolume;
        saveVolume(currentVolume);
        setVolumeLevel(lastVolumeLevel == -1 ? currentVolume : lastVolumeLevel);

        // A saved mute forces the stream to 0; the level just saved above is what a later unmute
        // restores.
        if (getSavedMute()) {
            volumeMuted = true;
            setVolumeLevel(0);
        }
    }

    private boolean getSavedMute() {
        SharedPreferences preferences = getContext().getSharedPreferences("Peers_tv_volume_settings", 0);

        return preferences.getBoolean("mute", false);
    }

    private int getSavedVolume() {
        SharedPreferences preferences = getContext().getSharedPreferences("Peers_tv_volume_settings", 0);

        // -1 marks that no level has been saved yet.
        return preferences.getInt("volumeLevel", -1);
    }

    private void saveMute(boolean mute) {
        SharedPreferences preferences = getContext().getSharedPreferences("Peers_tv_volume_settings", 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("mute", mute);
        editor.apply();
    }

    private void saveVolume(int value) {
        SharedPreferences preferences = getContext().getSharedPreferences("Peers_tv_volume_settings", 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("volumeLevel", value);
        editor.apply();
    }

    private void setMute(boolean mute) {
        // Stream changes can throw SecurityException; the exception is logged and the change
        // skipped, so input handling goes on.
        try {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        } catch (SecurityException e) {
            Logger.logException(e);
        }
    }

    private void setVolumeLevel(int volume) {
        try {
            // Flags 0 change the level without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } catch (SecurityException e) {
            Logger.logException(e);
        }
    }

    private void updateView() {
        // The display is taken from the stream, not from a field, so it shows whatever level the
        // stream reports.
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeText.setText(String.valueOf(currentVolume));
        // A new progress value fires onProgressChanged, which finds it equal to the stream level,
        // so it only refreshes the view and notifies the listener.
        seekBar.setProgress(currentVolume);

        if (volumeMuted) {
            volumeImage.setBackgroundResource(R.drawable.ic_volume_off);
        } else {
            volumeImage.setBackgroundResource(R.drawable.ic_volume_up);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Mute, volume and D-pad up/down keys are consumed on both down and up actions but act
        // only on down; only the hardware mute and volume keys make a GONE control visible. Other
        // keys return false.
        boolean handled = true;
        int keyCode = event.getKeyCode();
        boolean keydown = event.getAction() == KeyEvent.ACTION_DOWN;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (keydown) {
                    volumeMute();
                    if (getVisibility() == GONE) {
                        setVisibility(VISIBLE);
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (keydown) {
                    volumeUp();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (keydown) {
                    volumeDown();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (keydown) {
                    volumeDown();
                    if (getVisibility() == GONE) {
                        setVisibility(VISIBLE);
                    }
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (keydown) {
                    volumeUp();
                    if (getVisibility() == GONE) {
                        setVisibility(VISIBLE);
                    }
                }
                break;
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        seekBar = (SeekBar) findViewById(R.id.seek_bar);

        // This runs after the constructor when the view is inflated from XML, so audioManager is
        // already set; the bar's max equals the stream maximum, so one progress step is one volume
        // step.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        seekBar.setMax(maxVolume);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    // Skips the set when progress already matches the stream, as when updateView
                    // moved the bar.
                    if (progress != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                        setVolumeLevel(progress);
                    }
                    updateView();
                    listener.change();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        volumeText = (TextView) findViewById(R.id.volume);
        volumeImage = (ImageView) findViewById(R.id.volume_icon);
        volumeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                volumeMute();
            }
        });

        updateView();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean handled = true;

        // Scroll is used only when the base class did not consume it: a negative vertical value
        // lowers the volume one step, zero or positive raises it.
        if (!super.onGenericMotionEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                float val = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                if (val < 0.0) {
                    volumeDown();
                } else {
                    volumeUp();
                }
            } else {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        switch (visibility) {
            case GONE:
                // systemVolume is the level in effect before the control changed it; savedVolume
                // is the current stream level.
                int systemVolume = systemVolumeLevel;

                int savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // While muted the stream is at 0, so the level stored at mute time is kept rather
                // than overwritten with 0.
                if (!volumeMuted) {
                    saveVolume(savedVolume);
                }
                saveMute(volumeMuted);
                // Hands the system level back when the control goes away.
                setVolumeLevel(systemVolume);
                windowHidden = true;
                break;
            case VISIBLE:
                // Shown again after a hide: record the system level anew and reapply the control's own.
                if (windowHidden) {
                    windowHidden = false;
                    systemVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Unmuted, this reapplies the level stored when the window was hidden.
                    setVolumeLevel(volumeMuted ? 0 : getSavedVolume());
                }
                break;
        }

        super.onWindowVisibilityChanged(visibility);
    }

    public void setListener(VolumeControlListener l) {
        listener = l;
    }

    public void volumeDown() {
        // At level 0 the stream is left as is but the mute flag is still cleared; e.g. pressing
        // down while muted clears the mute without raising the volume.
        int nextCode = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
        if (nextCode >= 0) {
            // Clears any system-level mute on the stream before setting the new level.
            setMute(false);
            setVolumeLevel(nextCode);
        }
        if (volumeMuted) {
            volumeMuted = false;
            saveMute(volumeMuted);
        }
        updateView();
    }

    public void volumeMute() {
        // Muting stores the current level and drops to 0, and unmuting restores the stored level;
        // e.g. mute at 7, then unmute, returns to 7.
        volumeMuted = !volumeMuted;

        if (volumeMuted) {
            saveVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            setVolumeLevel(0);
        } else {
            setVolumeLevel(getSavedVolume());
        }
        saveMute(volumeMuted);
        updateView();
    }

    public void volumeUp() {
        int nextCode = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
        // Stops at the stream maximum; raising while muted goes on from the stream's current
        // level, not the saved one, so a muted control at 0 goes to 1.
        if (nextCode <= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            setMute(false);
            setVolumeLevel(nextCode);
        }
        if (volumeMuted) {
            volumeMuted = false;
            saveMute(volumeMuted);
        }
        updateView();
    }
}
