package ru.cn.tw.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.cn.tw.Installed;
import ru.cn.tw.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Installed.class)
public class UdpProxyDialogTest {
    @After
    public void tearDown() throws Exception {
        Installed.clearPicasso();
    }

    @Test
    public void saveRefusesAnEmptyAddressAndPort70000() {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        settings.findPreference("udp_proxy").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment fragment = (DialogFragment) settings.getFragmentManager().findFragmentByTag("udp_proxy");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((CheckBox) dialog.findViewById(R.id.enabled)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.port)).setText("4022");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.settings_udp_proxy_address_empty), errorShown());

        ((EditText) dialog.findViewById(R.id.address)).setText("192.0.2.1");
        ((EditText) dialog.findViewById(R.id.port)).setText("70000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.settings_udp_proxy_port_incorrect), errorShown());
        assertTrue(dialog.isShowing());
        assertEquals(0, new UDPProxySettings(activity).getPort());
    }

    private static String errorShown() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) error.findViewById(android.R.id.message)).getText().toString();
    }
}
