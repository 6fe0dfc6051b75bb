package ru.cn.tw;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.api.tv.replies.Telecast;
import server.BackendServer;

/**
 * One replacement server for all the tests that share a sandbox: the app keeps what it learnt from
 * the registry in statics, as a process does, so every test must talk to the same server.
 */
public final class Backend {
    private static String url;

    public static synchronized String url() throws IOException {
        if (url == null) {
            url = BackendServer.start();
        }
        return url;
    }

    /** The title of the channel's telecast on air now, as the server answers the app's provider. */
    public static String onAir(Context context, long channelId) {
        Uri uri = TvContentProviderContract.telecastUriByTime(channelId, System.currentTimeMillis() / 1000);
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return Telecast.fromJson(cursor.getString(cursor.getColumnIndex("data"))).title;
        }
    }
}
