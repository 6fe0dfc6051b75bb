package ru.cn.tw;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.util.LongSparseArray;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Map;

import ru.cn.ad.AdsManager;
import ru.cn.api.authorization.AccountStorage;
import ru.cn.start.Launcher;
import ru.cn.tw.channels.CurrentTelecastLoader;
import ru.cn.utils.bytefog.BytefogSession;
import ru.dorvolio.bytefog.service.Bytefog;

/**
 * The tests run on a device with the app installed, as the start's Launcher.SignedPackages and
 * Launcher.WrappingResolver make it; endProcess() ends such an app's process between tests.
 */
public class Installed {
    /**
     * Ends the test's "process": the loads that the test's screens began finish and reach them
     * while the test's sandbox still stands, so none is delivered into the next test; then what the
     * app keeps in statics for a process's life is cleared, so the next test starts as a new
     * install would. Picasso takes its singleton only once; the channel rows' current-telecast
     * batch would wait forever for a message that the looper's reset dropped; the account cache
     * would outlive the stored account that the sandbox's reset removed; an ad place shown in one
     * test would stay closed for the next; the P2P service would stay bound to an old application.
     */
    public static void endProcess() throws Exception {
        for (int i = 0; i < 1000 && (Launcher.backgroundBusy() || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        staticField(Picasso.class, "singleton").set(null, null);
        staticField(CurrentTelecastLoader.class, "shouldDelayRequests").set(null, true);
        ((LongSparseArray<?>) staticField(CurrentTelecastLoader.class, "pendingRequests").get(null)).clear();
        ((LongSparseArray<?>) staticField(CurrentTelecastLoader.class, "data").get(null)).clear();
        ((LongSparseArray<?>) staticField(AccountStorage.class, "accounts").get(null)).clear();
        ((Map<?, ?>) staticField(AdsManager.class, "opportunityMap").get(null)).clear();
        staticField(Bytefog.class, "serviceProxy").set(null, null);
        staticField(BytefogSession.class, "initialized").set(null, false);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
