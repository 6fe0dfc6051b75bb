package ru.cn.tw;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.squareup.picasso.Picasso;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.lang.reflect.Field;

/**
 * Makes the sandbox look like a device with the app installed: the package carries a signing
 * certificate (tests use this class as a shadow), and Picasso's singleton, which App sets once per
 * process, is cleared before the next App starts.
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

    public static void clearPicasso() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
