/*
 * Keeps the set of telecast ids that have reminders in private SharedPreferences. From a schedule
 * cursor row it toggles that id, shows a toast and broadcasts a reminder request to another
 * package. scheduleNotification drives the flow: add flips the id's membership,
 * isNotificationIdExist then reports the new state, and that state picks the toast wording.
 */
package ru.cn.api.provider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import ru.cn.api.provider.cursor.ScheduleItemCursor;

public class NotificationIdsStorage {
	
	
	/**
	 * Toggles membership: an id already stored is removed, otherwise it is added, so calling twice
	 * with the same id restores the original set.
	 */
	private static void add(Context context, long notificationId) {
		SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_KEY, Context.MODE_PRIVATE);
		Set<String> notifications = preferences.getStringSet(NOTIFICATION_IDS, new HashSet<String>());
		SharedPreferences.Editor editor = preferences.edit();
		String stringId = String.valueOf(notificationId);
		
		if(notifications.contains(stringId))
	    	notifications.remove(stringId);
		else
			notifications.add(stringId);
		
		// clear() wipes every key in this preferences file before the set is written back, so
		// afterwards the file holds only the id set.
		editor.clear();
	    editor.putStringSet(NOTIFICATION_IDS, notifications);
	    editor.apply();
	}
	
	/**
	 * True only when the key exists and its set holds the id's decimal string form.
	 */
	public static boolean isNotificationIdExist(Context context, long notificationId) {
		boolean exist = false;
		SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_KEY, Context.MODE_PRIVATE);
		if(preferences.contains(NOTIFICATION_IDS)) {
			Set<String> notifications = preferences.getStringSet(NOTIFICATION_IDS, null);
			if(notifications != null && notifications.contains(String.valueOf(notificationId)))
				exist = true;
		}
		return exist;
	}
	
	public static void scheduleNotification(Context context, Cursor cursor) {
		// The cursor must really be a ScheduleItemCursor positioned on a row; any other Cursor
		// type fails this cast.
		ScheduleItemCursor scheduleItemCursor = (ScheduleItemCursor) cursor;
		String title       = scheduleItemCursor.getTitle();
		String channel     = scheduleItemCursor.getChannelTitle();
		long notificationId = scheduleItemCursor.getTelecastId();
		long channelId      = scheduleItemCursor.getChannelId();
		long time           = scheduleItemCursor.getTime();

		add(context, notificationId);
		
		// Read after the toggle, presence means this call scheduled the reminder and absence means
		// it cancelled one, which selects between two string resources.
		String text = isNotificationIdExist(context, notificationId) ? context.getString(2131624261) 
				                                                     : context.getString(2131624262);
		
		Toast.makeText(context, context.getString(2131624263) +  
								title + text, Toast.LENGTH_LONG).show();
		
		String launcher = context.getString(2131624174);
		String tcTitle  = context.getString(2131624173);
		String message = launcher 
                + " - "+  "\"" 
                + title 
                + "\"" + " "
                + tcTitle
                + " "
                + channel;
		
		Intent intent = new Intent();
		Bundle extras = new Bundle();
        extras.putLong("channelId", channelId);

		intent.setPackage("ru.cn.launcher");
		intent.setAction(context.getString(2131624172));
		intent.putExtra("notificationId", notificationId);
		intent.putExtra("time", time * 1000);
		intent.putExtra("message", message);
		intent.putExtra("packageName", context.getPackageName());
		intent.putExtras(extras);
	    // Lets the broadcast also reach the target package while that package is in the stopped
	    // state.
	    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.sendBroadcast(intent);
	}
	
	/**
	 * NOTIFICATION_KEY names the preferences file; NOTIFICATION_IDS is the key of the string set
	 * inside it.
	 */
	private static final String NOTIFICATION_IDS = "notificationIds";
	private static final String NOTIFICATION_KEY = "notification";
}
