/*
 * Checks that a connectivity broadcast counts as a network change only when the active network's
 * type changes. connect() swaps the active network on Robolectric's shadow and delivers the
 * broadcast through the main looper to a receiver registered in the test, whose listener counts
 * changes. notifiedUris() reads which content URIs the app has notified. A change is also expected
 * to notify the last-channels URI, so the provider's cached list is dropped.
 */
package ru.cn.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import ru.cn.start.Launcher;
import ru.cn.tw.Installed;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.SignedPackages.class)
public class NetworkChangeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    /**
     * Each call replaces the active network, broadcasts the connectivity action and idles the main
     * looper, so the registered receiver has run before connect returns.
     */
    private void connect(int type) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the shadow resolver's record of notifyChange calls. It holds every notification since
     * the test began, so a URI found here may come from any earlier step.
     */
    private List<Uri> notifiedUris() {
        List<Uri> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri notified : shadowOf(app.getContentResolver()).getNotifiedUris()) {
            uris.add(notified.uri);
        }
        return uris;
    }

    @Test
    public void anotherNetworkClearsTheProvidersCache() {
        // A one-element array gives the anonymous listener a counter it can change, since a
        // captured local must stay effectively final.
        final int[] changes = {0};
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        receiver.setListener(new NetworkChangeReceiver.NetworkChangeListener() {
            @Override
            public void onNetworkChange() {
                changes[0]++;
            }
        });
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Uri lastChannels = Uri.parse("content://ru.cn.api.tw/last_channels");

        // Neither Ethernet broadcast counts as a change: the second has the same type as the
        // first.
        connect(ConnectivityManager.TYPE_ETHERNET);
        connect(ConnectivityManager.TYPE_ETHERNET);
        assertEquals(0, changes[0]);
        assertFalse(notifiedUris().contains(lastChannels));

        // Moving from Ethernet to mobile is one change.
        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, changes[0]);
        assertTrue(notifiedUris().contains(lastChannels));
    }
}
