/*
 * Runs GcmHandlerService on a push intent under Robolectric and checks the notification it posts.
 * The notification's text comes from gcm_message, and its content intent opens StartActivity
 * carrying the push's channel_id extra.
 */
package ru.cn.api.googlepush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.cn.start.Launcher;
import ru.cn.tw.Installed;
import ru.cn.tw.StartActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.SignedPackages.class)
public class GcmHandlerServiceTest {

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheStartWithItsExtras() {
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm_message", "New films").putExtra("channel_id", "102");
        // Calling create and then startCommand with flags 0 and start id 1 delivers the push the
        // way a started service receives it.
        Robolectric.buildService(GcmHandlerService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the one push.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New films", shadowOf(notification).getContentText());

        // The first intent saved in the pending intent is the one that opens the screen.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("102", opened.getStringExtra("channel_id"));
    }
}
