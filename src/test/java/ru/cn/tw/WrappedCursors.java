package ru.cn.tw;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * A device's ContentResolver hands out the provider's cursor inside a CursorWrapper, which the app
 * unwraps (getWrappedCursor); Robolectric's hands out the bare cursor. Tests use this shadow to
 * query as a device does.
 */
@Implements(ContentResolver.class)
public class WrappedCursors extends ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return wrap(super.query(uri, projection, selection, args, order));
    }

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String order,
                           CancellationSignal signal) {
        return wrap(super.query(uri, projection, selection, args, order, signal));
    }

    private static Cursor wrap(Cursor cursor) {
        return cursor == null || cursor instanceof CursorWrapper ? cursor : new CursorWrapper(cursor);
    }
}
