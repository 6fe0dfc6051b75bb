// Plain stand-in for the TV launcher app ru.cn.launcher, another program on a TV box: its reminder
// receiver shows the reminder that the app hands it (notificationId, time in ms, message) as the
// launcher's notification; the same reminder handed again is taken off, as the app toggles it.
package ru.cn.launcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.text.DateFormat;
import java.util.Date;

public class ReminderReceiver extends BroadcastReceiver {
    public static final String ACTION = "ru.cn.launcher.action.REMINDER";
    private static final String TAG = "ru.cn.launcher.reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = (int) intent.getLongExtra("notificationId", 0);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (shown.getId() == id && TAG.equals(shown.getTag())) {
                manager.cancel(TAG, id);
                return;
            }
        }
        Notification reminder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(intent.getStringExtra("message"))
                .setContentText(DateFormat.getDateTimeInstance().format(new Date(intent.getLongExtra("time", 0))))
                .setWhen(intent.getLongExtra("time", 0))
                .setShowWhen(true)
                .build();
        manager.notify(TAG, id, reminder);
    }
}
