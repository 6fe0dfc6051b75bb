package ru.cn.player.timeshift;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.cn.api.iptv.MediaLocation;
import ru.cn.tw.Installed;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Installed.class)
public class StreamTimeshifterTest {
    @After
    public void tearDown() throws Exception {
        Installed.clearPicasso();
    }


    @Test
    public void seekOnATimeshiftStreamGivesTheOffsetUrl() throws Exception {
        String base = BackendServer.start();
        MediaLocation location = new MediaLocation(base + "stream/101.m3u8");
        final List<String> results = new ArrayList<>();

        StreamTimeshifter timeshifter = new StreamTimeshifter(location, new StreamTimeshifter.Callback() {
            @Override
            public void onSeekCompleted(String url, int position, boolean streamChanged) {
                results.add(url + " " + position + " " + streamChanged);
            }

            @Override
            public void onSeekFailed() {
                results.add("failed");
            }
        });
        timeshifter.seekTo(RuntimeEnvironment.getApplication(), 600);

        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("[" + base + "timeshift/101.m3u8?offset=600 600 false]", results.toString());
        assertEquals(14400, location.timeshiftDuration);
    }
}
