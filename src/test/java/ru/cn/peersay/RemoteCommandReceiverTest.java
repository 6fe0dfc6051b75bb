/*
 * Sends a playback-state command to the receiver declared in the manifest and checks the result
 * broadcast it sends back. The command carries a request id and a command name. With nothing
 * playing, the answer echoes both and reports a stopped state and a failed result.
 */
package ru.cn.peersay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import ru.cn.start.Launcher;
import ru.cn.tw.Installed;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.SignedPackages.class)
public class RemoteCommandReceiverTest {
    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    @Test
    public void playbackStateCommandIsAnsweredWithAResult() {
        Application app = RuntimeEnvironment.getApplication();
        Intent command = new Intent("com.dorvolio.COMMAND")
                .setType("application/dorvolio.peerstv")
                .putExtra("requestId", 42L)
                .putExtra("command", "tv.playback.state");

        // Robolectric builds the filters of manifest receivers from their actions only, so a typed
        // command is handed to the declared receiver directly.
        BroadcastReceiver receiver = null;
        // The last registered receiver whose filter has the command action is kept; if none
        // matches, receiver stays null and onReceive throws.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction("com.dorvolio.COMMAND")) {
                receiver = wrapper.broadcastReceiver;
            }
        }
        receiver.onReceive(app, command);
        shadowOf(Looper.getMainLooper()).idle();

        Intent result = null;
        // Scans every broadcast the application sent and keeps the last one with the result
        // action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.dorvolio.RESULT".equals(intent.getAction())) {
                result = intent;
            }
        }
        // The answer echoes the request id, so a caller can match it to its command.
        assertEquals(42L, result.getLongExtra("requestId", 0));
        assertEquals("tv.playback.state", result.getStringExtra("command"));
        assertEquals("stopped", result.getStringExtra("state"));
        assertEquals("failed", result.getStringExtra("result"));
    }
}
