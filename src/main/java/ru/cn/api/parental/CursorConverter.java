/*
 * Copies the channel at a cursor's current row into ContentValues keyed by the blocked-channel
 * schema columns.
 */
package ru.cn.api.parental;

import android.content.ContentValues;
import android.database.Cursor;

public final class CursorConverter
{
	public static ContentValues convert(Cursor channelsCursor)
	{
		// Both a null cursor and one moved past its last row give null, so callers can stop at the
		// end of a result set.
		if (channelsCursor == null || channelsCursor.isAfterLast())
			return null;

		ContentValues contentValues = new ContentValues();
		// The source columns cn_id, title and image are found by name; getColumnIndex gives -1
		// when a column is absent.
		contentValues.put(DataBaseSchema.BlockedChannelContract.CN_ID.getColumnName(), channelsCursor.getLong(channelsCursor.getColumnIndex("cn_id")));
		contentValues.put(DataBaseSchema.BlockedChannelContract.NAME_CHANNEL.getColumnName(), channelsCursor.getString(channelsCursor.getColumnIndex("title")));
		contentValues.put(DataBaseSchema.BlockedChannelContract.IMAGE_URL.getColumnName(), channelsCursor.getString(channelsCursor.getColumnIndex("image")));

		return contentValues;
	}
}
