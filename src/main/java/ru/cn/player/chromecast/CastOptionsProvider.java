/*
 * Supplies the Cast framework's options: the receiver application id and a media notification with
 * play/pause and stop-casting buttons, where tapping the notification opens NewActivity.
 */
package ru.cn.player.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.ArrayList;
import java.util.List;

import ru.cn.tw.NewActivity;

public class CastOptionsProvider implements OptionsProvider {
    private static final String CHROMECAST_APP_ID = "YOUR_CAST_APP_ID";
    /**
     * The skip step is in milliseconds, so 30000 means 30 seconds per skip.
     */
    private static final long DEFAULT_SKIP_STEP = 30000;

    @Override
    public CastOptions getCastOptions(Context context) {
        // Order matters here: the indices 0 and 1 passed to setActions select these two actions,
        // toggle playback and stop casting, for the compact notification view.
        List<String> buttonActions = new ArrayList<>();
        buttonActions.add(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK);
        buttonActions.add(MediaIntentReceiver.ACTION_STOP_CASTING);

        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(buttonActions, new int[]{0, 1})
                .setSkipStepMs(DEFAULT_SKIP_STEP)
                .setTargetActivityClassName(NewActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId(CHROMECAST_APP_ID)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
