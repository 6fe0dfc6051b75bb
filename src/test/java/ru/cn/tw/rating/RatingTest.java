/*
 * Counts app starts through Rating.saveStartCount and builds NewActivity to see whether it opens
 * the rating dialog. promptOnStart clears the recorded dialogs, starts the activity, drains the
 * main looper and returns the dialog's message or null, so each call reports only its own start. A
 * market package is installed first; seven counted starts give no prompt, the eighth gives one,
 * and another start the same day gives none.
 */
package ru.cn.tw.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.cn.start.Launcher;
import ru.cn.tw.Backend;
import ru.cn.tw.Installed;
import ru.cn.tw.NewActivity;
import ru.cn.tw.R;

/** The rating prompt in NewActivity: due from the 8th start on, at most once a day. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launcher.SignedPackages.class, Launcher.WrappingResolver.class})
public class RatingTest {

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    /** The rating prompt that a start of NewActivity shows, or null. */
    private static String promptOnStart() {
        // Without this reset getLatestDialog would still return the dialog of an earlier start.
        ShadowDialog.reset();
        Robolectric.buildActivity(NewActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the view holding the dialog's body text.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void promptIsDueFromTheEighthStartAndThenNotAgainTheSameDay() throws Exception {
        ru.cn.utils.customization.Config.API_URL = Backend.url();
        PackageInfo market = new PackageInfo();
        market.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(market);
        for (int start = 0; start < 7; start++) {
            Rating.saveStartCount(RuntimeEnvironment.getApplication());
        }
        assertNull(promptOnStart());

        // The eighth count makes the prompt due.
        Rating.saveStartCount(RuntimeEnvironment.getApplication());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tv_rating_enjoying_text), promptOnStart());
        // A start right after the prompt, on the same day, shows none.
        assertNull(promptOnStart());
    }
}
