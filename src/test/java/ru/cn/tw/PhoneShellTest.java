/*
 * Drives NewActivity under Robolectric against the backend at Backend.url(): it opens Live now
 * from the navigation drawer, shares the playing telecast through the toolbar's share submenu, and
 * presses the D-pad until the TV interface prompt appears. Each test starts from an activity built
 * in setUp, after the API URL and a mail app are in place, and tearDown calls Installed.endProcess
 * after every test. Anything loaded in the background is awaited through waitFor, which advances
 * the main looper's clock until a condition holds or the attempts run out.
 */
package ru.cn.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.cn.start.Launcher;
import ru.cn.tw.settings.Preferences;
import ru.cn.tw.stb.StbActivity;
import ru.cn.utils.Utils;

/**
 * NewActivity's shell around the lists: Live now, sharing what plays, and the switch to the TV UI.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launcher.SignedPackages.class, Launcher.WrappingResolver.class})
public class PhoneShellTest {
    // The activity under test; the push test replaces it with one built from its own intent, and
    // shareWithMail always reads whichever is stored here.
    private NewActivity activity;

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built; the share assertions expect links that begin with this
        // same Backend.url().
        ru.cn.utils.customization.Config.API_URL = Backend.url();
        // a mail app on the device takes plain-text shares
        Launcher.installMail(RuntimeEnvironment.getApplication());
        // setup() runs create, start, resume and makes the activity visible, so its views, drawer
        // menu and toolbar exist before any test touches them.
        activity = Robolectric.buildActivity(NewActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    // Polls up to 300 times: each round moves the main looper's clock 100 ms ahead, running posted
    // and delayed work, then sleeps 40 ms of real time so background threads can progress. The
    // worst case is 30 s of simulated time and about 12 s of real sleep before fail names what was
    // awaited.
    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(40);
        }
        fail("timed out waiting for " + what);
    }

    /** Opens Live now from the drawer and returns the channel's row once it shows its telecast. */
    private View liveNowRow(String channel) throws Exception {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // performIdentifierAction invokes the drawer item as a tap would, with 0 passing no extra
        // flags.
        navigation.getMenu().performIdentifierAction(R.id.live_now, 0);
        // One-element array because the lambda can only capture effectively final locals; it hands
        // the matching row back out.
        View[] row = new View[1];
        waitFor(channel + " in Live now", () -> {
            RecyclerView list = activity.findViewById(R.id.live_now_rubric_recycler_view);
            // The list is looked up on every poll since it only exists once the Live now screen is
            // shown; the null check lets early polls return false instead of throwing.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.live_telecast_channel_title);
                // contentEquals compares with the CharSequence as it is, which need not be a
                // String.
                if (title != null && channel.contentEquals(title.getText())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    @Test
    public void liveNowListsTheTelecastsOnAir() throws Exception {
        View row = liveNowRow("Sport Arena HD");

        assertEquals(activity.getString(R.string.title_live_now), String.valueOf(activity.getSupportActionBar().getTitle()));
        // The row's telecast title must equal what Backend.onAir reports for the id 102, the id
        // these tests pair with Sport Arena HD.
        assertEquals(Backend.onAir(activity, 102), ((TextView) row.findViewById(R.id.live_telecast_title)).getText().toString());
    }

    @Test
    public void sharingThePlayingTelecastSendsItsTitleChannelAndLink() throws Exception {
        // Clicking the row plays its telecast; shareWithMail then waits until the share item
        // becomes visible.
        liveNowRow("Sport Arena HD").performClick();
        String text = shareWithMail().getStringExtra(Intent.EXTRA_TEXT);
        // The expected text is the title, the channel in literal parentheses, then the backend
        // URL, telecast/ and a numeric id.
        assertTrue(text, text.matches(Backend.onAir(activity, 102) + " \\(Sport Arena HD\\) " + Backend.url() + "telecast/\\d+"));
    }

    @Test
    public void sharingATelecastPlayedByIdLeavesOutTheChannelNotKnownYet() throws Exception {
        // a push plays yesterday's first telecast of City One (1010) by its id
        long id = (1010 * 100000L + System.currentTimeMillis() / 86_400_000L - 1) * 100 + 1;
        Intent push = new Intent(activity, NewActivity.class).putExtra("pdid", "5").putExtra("type", "2")
                .putExtra("catalogItem", String.valueOf(id));
        // The activity started from the push replaces the one from setUp, so shareWithMail works
        // on it.
        activity = Robolectric.buildActivity(NewActivity.class, push).setup().get();
        String text = shareWithMail().getStringExtra(Intent.EXTRA_TEXT);
        // [^()]+ only accepts a title with no parentheses, so no channel part may appear, and the
        // link must end in exactly the id that was played.
        assertTrue(text, text.matches("[^()]+ " + Backend.url() + "telecast/" + id));
    }

    /** Shares what plays through the player's share item with the device's mail app. */
    private Intent shareWithMail() throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Visibility of the share item is the signal that something plays and sharing can begin.
        waitFor("the share item", () -> toolbar.getMenu().findItem(R.id.action_tv_share).isVisible());

        // The item is invoked before its submenu is read; the first entry is expected to be the
        // mail app installed in setUp.
        toolbar.getMenu().performIdentifierAction(R.id.action_tv_share, 0);
        SubMenu targets = toolbar.getMenu().findItem(R.id.action_tv_share).getSubMenu();
        MenuItem target = targets.getItem(0);
        assertEquals("Mail", target.getTitle().toString());
        targets.performIdentifierAction(target.getItemId(), 0);

        // Reads the next intent started on the application context and removes it from the
        // shadow's queue, so a later call sees the one after it.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Its component must be the mail app's compose activity and its action ACTION_SEND, so an
        // explicit share to that app is expected.
        assertEquals("org.example.mail.Compose", share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    @Test
    public void eightDpadPressesSwitchToTheTvInterface() throws Exception {
        // The D-pad counter in Utils is static, so it is set to zero first and only this test's
        // presses count toward the eight.
        ReflectionHelpers.setStaticField(Utils.class, "counterDPadKey", 0);
        View window = activity.getWindow().getDecorView();
        for (int i = 0; i < 8; i++) {
            // Each press is a DOWN and an UP with the same timestamp, from the virtual keyboard
            // device and with source D-pad.
            long time = SystemClock.uptimeMillis();
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                window.dispatchKeyEvent(new KeyEvent(time, time, action, KeyEvent.KEYCODE_DPAD_DOWN, 0, 0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD));
            }
        }
        // Runs what the key handling posted so the prompt is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog returns the most recently created dialog; the cast expects the support
        // AlertDialog.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(Preferences.getBoolean(activity, "tv_interface")); // read at the app's next start
        // The restart is started from the activity itself, so it is read from the activity's
        // shadow rather than the application's.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());

        // the launcher's start activity now opens the TV UI
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location is granted before StartActivity is built, so it does not stop at a permission
        // request before choosing its next activity.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, restart).setup().get();
        // With the preference written above, StartActivity goes on to StbActivity instead of
        // NewActivity.
        assertEquals(StbActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
