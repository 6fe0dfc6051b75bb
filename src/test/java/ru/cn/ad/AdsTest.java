/*
 * Robolectric tests of ad placement. The first loads a place from the money-miner backend and
 * checks that consuming its opportunity blocks the next one. The second runs a pre-roll with no ad
 * loaded and checks that the content resumes at once. Each test runs under the SignedPackages
 * shadow, and tearDown calls Installed.endProcess after each one.
 */
package ru.cn.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import ru.cn.tw.Backend;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.cn.api.money_miner.replies.AdPlace;
import ru.cn.player.SimplePlayer;
import ru.cn.statistics.TrackingApiTest;
import ru.cn.start.Launcher;
import ru.cn.tw.Installed;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.SignedPackages.class)
public class AdsTest {

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    @Test
    public void placesComeFromTheMoneyMinerAndCapTheOpportunities() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The API URL must point at the test backend before AdsManager requests anything, or the
        // place would be asked for elsewhere.
        ru.cn.utils.customization.Config.API_URL = Backend.url();
        // Forces AdsManager to update its places, so getPlace reads this backend's reply.
        AdsManager.setNeedsUpdate();

        AdPlace place = AdsManager.getPlace(context, "QDhB8u");

        assertEquals("QDhB8u", place.placeId);
        // 600 is the request delay the backend gives this place.
        assertEquals(600, place.requestDelay);
        // The place's request delay keeps the next ad away once one was offered.
        assertTrue(AdsManager.hasOpportunity("QDhB8u"));
        AdsManager.consumeOpportunity("QDhB8u");
        assertFalse(AdsManager.hasOpportunity("QDhB8u"));
    }

    @Test
    public void preRollWithNoAdReadyResumesTheContent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TrackingApiTest.restartTracking(context);
        AdsManager.preload(context);

        AdPlayController controller = new AdPlayController(context, new SimplePlayer(context), new FrameLayout(context));
        final StringBuilder calls = new StringBuilder();
        controller.resetPreRoll(AdsManager.getPreRollPlaceId(context, false));
        controller.startPreRoll(new AdPlayController.Listener() {
            @Override
            public void onAdBreak() {
                calls.append("break;");
            }

            @Override
            public void onAdStart() {
                calls.append("start;");
            }

            @Override
            public void onResumeContent() {
                calls.append("resume;");
            }
        });

        // Only onResumeContent fires, and it fires once: no ad break or ad start is reported when
        // nothing was ready.
        assertEquals("resume;", calls.toString());
        // After resuming, the controller still reports that it is not ready.
        assertFalse(controller.isReady());
    }
}
