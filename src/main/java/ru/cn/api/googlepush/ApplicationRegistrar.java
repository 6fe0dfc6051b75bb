/*
 * Registers this installation with the server through UserData and records the result in
 * SharedPreferences named after the class. registerIfNeeded decides whether work is needed and
 * calls register. register runs on the AsyncTask pool, where it obtains a push token when Play
 * Services are available. It then either adds or modifies the server-side application record
 * before storing the token and the app version locally.
 */
package ru.cn.api.googlepush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.util.concurrent.Executor;

import ru.cn.api.userdata.UserData;
import ru.cn.utils.Utils;

public class ApplicationRegistrar {

    /**
     * Process-wide guard that stops overlapping background runs; each exit path of the runnable
     * resets it to false.
     */
    private static boolean isRegistering = false;

    /**
     * Counts as registered once any app version has been stored, whatever that version is.
     */
    private static boolean isAppRegistered(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(ApplicationRegistrar.class.getSimpleName(), Context.MODE_PRIVATE);
        String registredVersion = prefs.getString("appVersion", null);
        return registredVersion != null;
    }

    private static boolean isPushRegistered(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(ApplicationRegistrar.class.getSimpleName(), Context.MODE_PRIVATE);
        String regid = prefs.getString("registration_id", null);
        return regid != null;
    }

    static void register(final Context context) {
        if (!isRegistering) {
            isRegistering = true;

            Executor threadPool = AsyncTask.THREAD_POOL_EXECUTOR;
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    String registrationId = null;

                    try {
                        // A token is requested only when Play Services report SUCCESS; any failure
                        // leaves registrationId null.
                        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                            registrationId = InstanceID.getInstance(context)
                                    .getToken("YOUR_GCM_SENDER_ID", "GCM");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // With no token and an existing registration there is nothing new to send, so
                    // the run ends here.
                    if (registrationId == null && isAppRegistered(context)) {
                        isRegistering = false;
                        return;
                    }

                    try {
                        // Errors are only logged. If the server call throws, nothing is stored, so
                        // a later registerIfNeeded tries again.
                        updateAppIfNeeded(context, registrationId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    isRegistering = false;
                }
            });
        }
    }

    public static void registerIfNeeded(Context context) {
        int checkRes = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Because && binds tighter than ||, this reads: not registered at all, or push not
        // registered while Play Services are available. For example, a registered app without a
        // token on a device without Play Services does nothing.
        if (!isAppRegistered(context) || !isPushRegistered(context) && checkRes == ConnectionResult.SUCCESS) {
            register(context);
        }
    }

    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = context.getSharedPreferences(ApplicationRegistrar.class.getSimpleName(), Context.MODE_PRIVATE);
        String appVersion = Utils.getAppVersionName(context);
        Log.i(ApplicationRegistrar.class.getSimpleName(), "Saving regId on app version " + appVersion);
        final SharedPreferences.Editor editor = prefs.edit();
        // A null token leaves any earlier id in place, while the app version is always written,
        // which marks the app as registered even without push.
        if (regId != null) {
            editor.putString("registration_id", regId);
        }
        editor.putString("appVersion", appVersion);
        editor.apply();
    }

    private static void updateAppIfNeeded(Context context, String registrationId) throws Exception {
        String androidId = Utils.getAndroidId(context);

        // The first run adds the application record and later runs modify it; the choice is made
        // from the stored appVersion.
        if (!isAppRegistered(context)) {
            UserData.addApplication(context,
                    androidId,
                    Utils.getUUID(context),
                    registrationId,
                    Utils.getAppVersionName(context));
        } else {
            UserData.modifyApplication(context,
                    androidId,
                    Utils.getUUID(context),
                    registrationId,
                    Utils.getAppVersionName(context));
        }

        // Reached only after the add or modify call returns without throwing, so the local state
        // follows the server call.
        storeRegistrationId(context, registrationId);
    }
}
