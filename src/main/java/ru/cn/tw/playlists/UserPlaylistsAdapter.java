/*
 * Binds each playlist cursor row's title and location columns to two views in the row layout given
 * by the caller.
 */
package ru.cn.tw.playlists;

import android.content.Context;
import android.database.Cursor;
import android.support.design.R;
import android.widget.SimpleCursorAdapter;

import ru.cn.api.provider.TvContentProviderContract;

public class UserPlaylistsAdapter extends SimpleCursorAdapter {
    private static String from[] = new String[]{
            TvContentProviderContract.PlaylistColumn.title.toString(),
            TvContentProviderContract.PlaylistColumn.location.toString()};
    private static int to[] = new int[]{R.id.title, 2131296514};

    public UserPlaylistsAdapter(Context context, int layout, Cursor c) {
        // Flag 2 is the register-content-observer flag, so the adapter refreshes when the cursor's
        // content changes.
        super(context, layout, c, from, to, 2);
    }
}
