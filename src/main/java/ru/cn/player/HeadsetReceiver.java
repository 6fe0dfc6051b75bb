/*
 * Forwards the system's audio-becoming-noisy broadcast, sent for example when headphones are
 * unplugged, to a single listener. Call register before use and unregister afterwards.
 */
package ru.cn.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class HeadsetReceiver extends BroadcastReceiver {
    private final IntentFilter headsetReceiverFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private AudioBecomingNoisyListener audioBecomingNoisyListener;

    public void register(Context context) {
        context.registerReceiver(this, headsetReceiverFilter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public void setAudioBecomingNoisyListener(AudioBecomingNoisyListener audioBecomingNoisyListener) {
        this.audioBecomingNoisyListener = audioBecomingNoisyListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // The listener is called without a null check, so it must be set before registering.
            audioBecomingNoisyListener.onAudioBecomingNoisy();
        }
    }

    public interface AudioBecomingNoisyListener {

        void onAudioBecomingNoisy();
    }
}
