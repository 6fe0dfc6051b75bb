/*
 * Exercises BlockedChannelProvider through a ContentResolver. Channels are inserted as values
 * converted from one-row cursors, then one channel is deleted by id and the rest are listed.
 */
package ru.cn.api.parental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlockedChannelProviderTest {

    /**
     * A new MatrixCursor sits before its first row, so moveToFirst puts it on the row before
     * conversion. Each insert must return a non-null URI.
     */
    private static void block(ContentResolver resolver, long cnId, String title) {
        MatrixCursor channel = new MatrixCursor(new String[]{"cn_id", "title", "image"});
        channel.addRow(new Object[]{cnId, title, null});
        channel.moveToFirst();
        assertNotNull(resolver.insert(BlockedChannelProviderContract.blockedChannelsUri(), CursorConverter.convert(channel)));
    }

    @Test
    public void blockedChannelsAreStoredListedAndUnblockedById() {
        Robolectric.setupContentProvider(BlockedChannelProvider.class, BlockedChannelProviderContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = BlockedChannelProviderContract.blockedChannelsUri();

        block(resolver, 11, "One");
        block(resolver, 12, "Two");
        // Blocking id 11 a second time must not add another row: after 12 is deleted, exactly one
        // row is left.
        block(resolver, 11, "One again");

        // The id is passed in the selection arguments with no selection string, and exactly one
        // row is removed.
        assertEquals(1, resolver.delete(uri, null, new String[]{"12"}));

        Cursor cursor = resolver.query(uri, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The listing names the id column cnId, although the inserted row called it cn_id.
        assertEquals(11, cursor.getLong(cursor.getColumnIndex("cnId")));
        cursor.close();
    }
}
