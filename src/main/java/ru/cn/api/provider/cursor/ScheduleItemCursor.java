/*
 * In-memory cursor of schedule rows. addRow packs typed values into the fixed column order, and
 * the getters read them back from the current row through column indexes cached once per instance.
 */
package ru.cn.api.provider.cursor;

import android.provider.BaseColumns;

public class ScheduleItemCursor extends MatrixCursorEx
{
	/**
	 * The order of these names sets the order of the values in addRow.
	 */
	static private String[] columnNames = {
			BaseColumns._ID,
			"telecastId",
			"cnId",
			"channelTitle",
			"time",
			"duration",
			"title",
			"on_air",
			"has_record"
	};

	/**
	 * These field initializers run after the super constructor has set the columns, so each lookup
	 * finds a valid index.
	 */
	private int channelIdIndex = getColumnIndex("cnId");
	private int telecastIdIndex = getColumnIndex("telecastId");
	private int channelTitleIndex = getColumnIndex("channelTitle");
	private int timeIndex = getColumnIndex("time");
	private int durationIndex = getColumnIndex("duration");
	private int titleIndex = getColumnIndex("title");
	private int on_airIndex = getColumnIndex("on_air");
	private int has_recordIndex = getColumnIndex("has_record");

	public ScheduleItemCursor()
	{
		super(columnNames);
	}

	public void addRow(long id, long channelId, String channelTitle, long time, long duration, String title, boolean onAir, boolean hasRecord)
	{
		// The id fills both _ID and telecastId. Booleans are stored as 1 or 0, so onAir true with
		// hasRecord false stores 1 and 0.
		addRow(new Object[] {
				id, id, channelId, channelTitle, time, duration, title, onAir ? 1 : 0, hasRecord ? 1 : 0
		});
	}

	public long getChannelId()
	{
		return getLong(channelIdIndex);
	}

	public String getChannelTitle()
	{
		return getString(channelTitleIndex);
	}

	public long getDuration()
	{
		return getLong(durationIndex);
	}

	/**
	 * Only a stored 1 counts as true.
	 */
	public boolean getHasRecord()
		{ return getInt(has_recordIndex) == 1; }

	public boolean getOnAir()
	{
		return getInt(on_airIndex) == 1;
	}

	public long getTelecastId()
	{
		return getLong(telecastIdIndex);
	}

	public long getTime()
	{
		return getLong(timeIndex);
	}

	public String getTitle()
	{
		return getString(titleIndex);
	}
}
