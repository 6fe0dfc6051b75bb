/*
 * Handles incoming push messages. A payload with a "pdid" id is reported as a push view to
 * tracking. Then, on devices that are not TVs, a notification is shown, and tapping it opens
 * StartActivity with the whole payload as extras.
 */
package ru.cn.api.googlepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GcmListenerService;

import ru.cn.statistics.TrackingApi;
import ru.cn.tw.StartActivity;
import ru.cn.utils.Utils;
import ru.dorvolio.bytefog.service.R;

public class GcmHandlerService extends GcmListenerService {
	@Override
	public void onMessageReceived(String from, Bundle data) {
		if (data != null) {
			Context context = this.getApplicationContext();

			if (data.containsKey("pdid")) {
				// Long.parseLong throws on a non-numeric "pdid", which ends the handler before any
				// notification is shown.
				TrackingApi.Helper.pushView(context, Long.parseLong(data.getString("pdid")));
			}

			if (!Utils.isTV()) {
				showNotification(context, data);
			}
		}
	}

	private void showNotification(Context context, Bundle data) {
		String message = data.getString("gcm_message");
		// The app name is used as the title when "gcm_title" is absent.
		String title = data.getString("gcm_title", context.getString(R.string.app_name));

		if (message != null) {
			Intent intent = new Intent(context, StartActivity.class);
			intent.putExtras(data);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// With the activity's parent stack added, Back from the opened screen goes through its
			// declared parents.
			stackBuilder.addParentStack(StartActivity.class);
			stackBuilder.addNextIntent(intent);

			// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent and replaces
			// its extras with the latest payload.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

			mBuilder.setSmallIcon(R.drawable.stb_logo);
			mBuilder.setAutoCancel(true);
			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.setContentText(message);
			mBuilder.setContentTitle(title);

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 123 makes each new notification replace the previous one instead of
			// stacking.
			mNotificationManager.notify(123, mBuilder.build());
		}
	}
}
