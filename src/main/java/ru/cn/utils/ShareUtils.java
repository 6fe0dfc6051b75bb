package ru.cn.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Intents for sharing what is playing.
 */
public class ShareUtils {

    /** A plain-text share of the telecast: its title, the channel (when known) and the link. */
    public static Intent shareIntent(Context context, String telecastTitle, String channelTitle, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, telecastTitle);
        intent.putExtra(Intent.EXTRA_TEXT, telecastTitle + (channelTitle != null ? " (" + channelTitle + ")" : "") + " " + url);
        return intent;
    }
}
