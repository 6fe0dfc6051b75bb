/*
 * Launches StartActivity with the app's own launch intent plus a bundle of launcher extras, and
 * checks what it starts next. launch builds the activity, answers any permission request by
 * granting everything asked, and drains the main looper, so tests can read the next started
 * activity or the guide fragment right after it. The guide's seen state lives in the
 * GuidManager_groups preferences: the first test fills them to skip the guide, the second leaves
 * them empty so the guide shows and then relies on closing it to write them. tearDown calls
 * Installed.endProcess after each test.
 */
package ru.cn.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.cn.guides.GuidesFragment;
import ru.cn.start.Launcher;

/**
 * The program's start on a phone: StartActivity as a launcher opens it, the onboarding guide, then
 * NewActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launcher.SignedPackages.class, Launcher.WrappingResolver.class})
public class StartActivityTest {

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    /** Launches StartActivity with the launcher's api_url; the person allows the permission asked for. */
    private static StartActivity launch(String apiUrl) {
        // The package manager's launch intent for this package, as a home screen would use it.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Bundle fromLauncher = new Bundle();
        // The launcher's extras travel as a nested bundle under bundleFromLauncher, with the
        // backend address as api_url.
        fromLauncher.putString("api_url", apiUrl);
        intent.putExtra("bundleFromLauncher", fromLauncher);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Null when the activity asked for no permission, and then nothing is answered.
        // requestPermissions starts the system's permission activity, which is taken off the queue
        // here so tests later read what StartActivity itself starts.
        if (request != null) {
            shadowOf(activity).getNextStartedActivity(); // the device's permission dialog
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so
            // every requested permission is reported as granted.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        // Drains work posted while starting and after the grant, so the guide or the next activity
        // is in place when launch returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static GuidesFragment guide(StartActivity activity) {
        // Null when the activity shows no guide; the second-start check relies on this.
        return (GuidesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.guides_fragment);
    }

    @Test
    public void launcherApiUrlIsStoredAndUsedThenNewActivityStarts() throws Exception {
        String apiUrl = Backend.url();
        // A different address, so the assertions below can only pass if the launcher's api_url
        // replaces it.
        ru.cn.utils.customization.Config.API_URL = "http://unset.invalid/";
        // the guide was seen on an earlier start
        RuntimeEnvironment.getApplication().getSharedPreferences("GuidManager_groups", Context.MODE_PRIVATE)
                .edit().putBoolean("0", true).commit();

        StartActivity activity = launch(apiUrl);

        assertEquals(apiUrl, ru.cn.utils.customization.Config.API_URL);
        // The URL must also be persisted in the config_launcher preferences under api_url.
        assertEquals(apiUrl, activity.getSharedPreferences("config_launcher", Context.MODE_PRIVATE).getString("api_url", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewActivity.class.getName(), next.getComponent().getClassName());
        // With the guide already seen, StartActivity starts NewActivity and finishes itself during
        // launch.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guideShowsOnFirstRunPagesOnAndClosesForGood() throws Exception {
        // Nothing marks the guide as seen in this test, so the first launch stops at it.
        StartActivity first = launch(Backend.url());
        GuidesFragment guide = guide(first);
        View page = guide.getView();
        ViewPager pager = page.findViewById(R.id.pager);
        assertTrue(page.isAttachedToWindow());
        assertEquals(4, pager.getAdapter().getCount());
        // While the guide shows, no other activity has been started.
        assertNull(shadowOf(first).getNextStartedActivity());

        // Next moves the pager from page 0 to page 1.
        page.findViewById(R.id.next).performClick();
        assertEquals(1, pager.getCurrentItem());

        page.findViewById(R.id.close).performClick();
        // NewActivity is only started after the work posted by closing has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NewActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // Closing the guide wrote the seen flag, so a second launch in the same test finds no
        // guide and starts NewActivity at once.
        StartActivity second = launch(Backend.url());
        assertNull(guide(second));
        assertEquals(NewActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
