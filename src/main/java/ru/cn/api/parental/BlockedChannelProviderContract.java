package ru.cn.api.parental;

import android.net.Uri;

public final class BlockedChannelProviderContract {
    static final String AUTHORITY = "ru.cn.api.parental";

    /**
     * Rows of the blocked channels. Insert takes CursorConverter's values; delete takes the
     * channel id as the only selection argument.
     */
    public static Uri blockedChannelsUri() {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("blocked_channels").build();
    }
}
