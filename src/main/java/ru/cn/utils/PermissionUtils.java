/*
 * Checks and requests the runtime permissions in PERMISSIONS, which holds only coarse location.
 */
package ru.cn.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * True only if every listed permission is granted; one miss makes the result false.
     */
    public static boolean isGranted(Context context) {
        boolean granted = true;

        for(String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        return granted;

    }

    public static void requestPermissions(Activity activity) {
        // 5748 is the request code returned to the activity's onRequestPermissionsResult, which
        // must match on it.
        ActivityCompat.requestPermissions(activity, PERMISSIONS, 5748);
    }
}
