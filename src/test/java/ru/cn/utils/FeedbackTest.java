/*
 * Builds the settings screen, clicks its feedback item and checks the mail intent that comes out:
 * its MIME type, its single support recipient, a body carrying the install's Uid and the provider
 * line, and a subject that repeats that Uid. The static API_URL is set before the activity starts,
 * and tearDown ends the process afterwards.
 */
package ru.cn.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.cn.start.Launcher;
import ru.cn.tw.Backend;
import ru.cn.tw.Installed;
import ru.cn.tw.R;
import ru.cn.tw.settings.PreferenceActivity;

/** The settings' feedback item writes a mail to support. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launcher.SignedPackages.class, Launcher.WrappingResolver.class})
public class FeedbackTest {

    @After
    public void tearDown() throws Exception {
        Installed.endProcess();
    }

    @Test
    public void feedbackMailGoesToSupportWithTheInstallIdInSubjectAndBody() throws Exception {
        ru.cn.utils.customization.Config.API_URL = Backend.url();
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        screen.findPreference("feedback").performClick();

        // The mail is read from the started intent's EXTRA_INTENT, where it arrives wrapped.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{settings.getString(R.string.support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The Uid runs to the first whitespace; for example, "Uid:ab12\n" captures "ab12", so the
        // subject must be "[ab12] " followed by the feedback title.
        Matcher uid = Pattern.compile("Uid:(\\S+)").matcher(body);
        // find() has to run here before group(1) is read below; if it fails, this assert stops the
        // test first.
        assertTrue(body, uid.find() && body.contains("Provider:Home Operator\n"));
        assertEquals("[" + uid.group(1) + "] " + settings.getString(R.string.app_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
