package ru.cn.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import ru.cn.start.Launcher;
import ru.cn.tw.Installed;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.SignedPackages.class)
public class TrackingApiTest {

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    /**
     * TrackingApi keeps its state in statics, which outlive the application of an earlier test:
     * start it again on this test's application.
     */
    public static void restartTracking(Context context) throws Exception {
        Field initialized = TrackingApi.class.getDeclaredField("initialized");
        Field handler = TrackingApi.class.getDeclaredField("serviceHandler");
        initialized.setAccessible(true);
        handler.setAccessible(true);
        initialized.setBoolean(null, false);
        handler.set(null, null);
        TrackingApi.init(context);
        // The tracking thread makes its handler shortly after init returns.
        for (int i = 0; i < 100 && handler.get(null) == null; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void eventIsStoredForDispatch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        restartTracking(context);

        TrackingApi.Helper.advEvent(context, "9", "QDhB8u", null, null);

        // The tracking thread stores the event; the stored copy is what a later dispatch sends.
        List<TrackingEvent> stored = null;
        for (int i = 0; i < 100; i++) {
            stored = new PreferencesEventsStorage(context, "http://analytics.test/").allEvents();
            if (!stored.isEmpty()) break;
            Thread.sleep(50);
        }
        assertEquals(1, stored.size());
        TrackingEvent event = stored.get(0);
        assertEquals("adv/event", event.params.get("t"));
        assertEquals("9", event.params.get("_type"));
        assertEquals("QDhB8u", event.params.get("_place_id"));
        assertTrue(event.produceRequestURL().startsWith("http://analytics.test/?"));
    }
}
