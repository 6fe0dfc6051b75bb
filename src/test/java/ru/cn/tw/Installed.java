package ru.cn.tw;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import android.support.v4.util.LongSparseArray;

import com.squareup.picasso.Picasso;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.lang.reflect.Field;

import ru.cn.api.authorization.AccountStorage;
import ru.cn.tw.channels.CurrentTelecastLoader;

/**
 * Makes the sandbox look like a device with the app installed: the package carries a signing
 * certificate (tests use this class as a shadow), and endProcess() clears what a process keeps.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class Installed extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if (info.signatures == null && packageName.equals("ru.cn.tw")) {
            info.signatures = new Signature[]{new Signature("30820101")};
        }
        return info;
    }

    /**
     * Ends the test's "process": what the app keeps in statics for a process's life is cleared, so the
     * next test starts as a new install would. Picasso takes its singleton only once; the channel
     * rows' current-telecast batch would wait forever for a message that the looper's reset dropped;
     * the account cache would outlive the stored account that the sandbox's reset removed.
     */
    public static void endProcess() throws Exception {
        staticField(Picasso.class, "singleton").set(null, null);
        staticField(CurrentTelecastLoader.class, "shouldDelayRequests").set(null, true);
        ((LongSparseArray<?>) staticField(CurrentTelecastLoader.class, "pendingRequests").get(null)).clear();
        ((LongSparseArray<?>) staticField(CurrentTelecastLoader.class, "data").get(null)).clear();
        ((LongSparseArray<?>) staticField(AccountStorage.class, "accounts").get(null)).clear();
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
