/*
 * Saves UDP proxy settings through the chained setters of UDPProxySettings and reads them back
 * with a new instance, which loads what was stored. The second save sets only port 0, and the test
 * expects the first address, port 4022 and the enabled flag all to survive it.
 */
package ru.cn.tw.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UDPProxySettingsTest {

    @Test
    public void savedProxyIsReadBackAndBadPortKeepsTheStoredOne() {
        Context context = RuntimeEnvironment.getApplication();
        new UDPProxySettings(context).address("127.0.0.1").port(4022).enabled(true).save(context);
        new UDPProxySettings(context).port(0).save(context);

        UDPProxySettings read = new UDPProxySettings(context);
        assertEquals("127.0.0.1", read.getAddress());
        assertEquals(4022, read.getPort());
        assertTrue(read.isEnabled());
    }
}
