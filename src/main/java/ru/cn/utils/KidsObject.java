/*
 * Reads parental-control state from a launcher content provider and exposes it through static
 * checks. Each public query calls getKidsObject, which builds a fresh KidsObject from one provider
 * row and reports the app mode to TrackingApi. It then compares the result with the copy last
 * stored in SharedPreferences and clears another provider's cache when the mode or birth year
 * differs. While kids mode is on, a repeating main-looper task polls the time limit every five
 * seconds and notifies the single registered listener when the limit is exceeded.
 */
package ru.cn.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Calendar;

import ru.cn.statistics.TrackingApi;

public class KidsObject {

    /**
     * Bound to the main looper, so the polling task and the listener callback run on the UI
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Prevents a second polling loop from being posted; the loop resets it itself once kids mode
     * ends.
     */
    private static boolean checkTimerIsInit = false;
    /**
     * Set true when the stored birth year differs from the provider's; only setAgeChanged sets it
     * back to false.
     */
    private static boolean ageChanged;

    private static KidsModeListener kidsListener;

    private boolean isKidsMode;
    private boolean isAllowByLimits;
    private int birthYear;

    /**
     * Passes the password as the only selection argument and returns true only when the first
     * row's is_correct_password equals 1. Null inputs, a null cursor or an empty result give
     * false. Query exceptions reach the caller, but the cursor is still closed.
     */
    public static boolean checkPassword(Context context, String password) {
        boolean result = false;

        if (context != null && password != null) {
            Cursor cursor = null;

            try {
                ContentResolver cr = context.getContentResolver();
                Uri uri = Uri.parse("content://ru.cn.launcher/check_password");

                cursor = cr.query(uri, null, null, new String[]{password}, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int isCorrectPassword = cursor.getInt(cursor.getColumnIndex("is_correct_password"));
                    result = isCorrectPassword == 1;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return result;
    }

    public static int getBirthYear(Context context) {
        KidsObject result = getKidsObject(context);
        // With no provider data, the current calendar year is returned.
        return result != null ? result.birthYear : Utils.getCalendar().get(Calendar.YEAR);
    }

    private static KidsObject getKidsObject(Context context) {
        KidsObject result = null;
        Cursor cursor = null;

        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.parse("content://ru.cn.launcher/kids_mode");
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                result = new KidsObject();
                result.isKidsMode = 1 == cursor.getInt(cursor.getColumnIndex("is_kids_mode"));
                result.isAllowByLimits = 1 == cursor.getInt(cursor.getColumnIndex("is_allow_by_limits"));
                result.birthYear = cursor.getInt(cursor.getColumnIndex("birth_year"));
                // Closed early because the change check below queries the provider again. The
                // finally block tests isClosed to avoid closing twice.
                cursor.close();

                // Every successful read updates the tracked app mode: 1 for kids mode, 0
                // otherwise.
                if (result.isKidsMode) {
                    TrackingApi.Helper.setAppMode(1);
                } else {
                    TrackingApi.Helper.setAppMode(0);
                }

                // A change in mode or birth year triggers a delete on the clear_cache path of
                // another authority.
                if (isKidsModeChanged(context, result)) {
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("content").authority("ru.cn.api.tw").appendPath("clear_cache");
                    cr.delete(builder.build(), null, null);
                }
            }
        } catch (Exception e) {
            // Any failure yields null, which the public checks read as kids mode off, not allowed,
            // or the current year.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return result;
    }

    private static void initCheckTimeLimit(final Context context) {
        if (!checkTimerIsInit) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Each tick re-reads the provider. This nested isKidsMode call does not re-arm
                    // the timer, because checkTimerIsInit is still true.
                    if (isKidsMode(context)) {
                        if (isAllowByLimits(context)) {
                            Log.d("Utils", "no limit " + isAllowByLimits(context));
                        } else {
                            if (kidsListener != null) {
                                kidsListener.onTimeLimitEnd();
                            }
                            // The listener fires again on every tick, about every 5000 ms, for as
                            // long as the limit stays exceeded.
                            Log.d("Utils", "limit " + isAllowByLimits(context));
                        }

                        handler.postDelayed(this, 5000L);
                    } else {
                        // Ending the loop clears the flag, so the next isKidsMode call that sees
                        // kids mode on starts polling again.
                        checkTimerIsInit = false;
                    }
                }
            };

            handler.postDelayed(r, 5000L);
            // The first check runs five seconds after posting, not immediately.
            checkTimerIsInit = true;
        }
    }

    public static boolean isAgeChanged() {
        return ageChanged;
    }

    public static boolean isAllowByLimits(Context context) {
        KidsObject result = getKidsObject(context);
        return result != null && result.isAllowByLimits;
    }

    public static boolean isKidsMode(Context context) {
        boolean result = false;

        // Without the launcher installed, the provider is never queried and the answer is false.
        if (Utils.isLauncherInstalled()) {
            KidsObject kidsState = getKidsObject(context);
            if (kidsState != null) {
                if (kidsState.isKidsMode) {
                    initCheckTimeLimit(context);
                }
                result = kidsState.isKidsMode;
            }
        }

        return result;
    }

    private static boolean isKidsModeChanged(Context context, KidsObject kidsObject) {
        boolean stateWasChanged = false;

        SharedPreferences sp = context.getSharedPreferences("kids_object", Context.MODE_PRIVATE);
        // The defaults are the current values, so the first read, with nothing stored, counts as
        // unchanged. Example: stored year Y and provider year Y+1 set ageChanged and return true;
        // the next call finds Y+1 stored and returns false.
        boolean lastKidMode = sp.getBoolean("isKidsMode", kidsObject.isKidsMode);
        int lastYear = sp.getInt("birthYear", kidsObject.birthYear);

        if(lastYear != kidsObject.birthYear) {
            setAgeChanged(true);
        }

        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("isKidsMode", kidsObject.isKidsMode);
        ed.putInt("birthYear", kidsObject.birthYear);
        // New values are stored on every call, so each change is reported only once.
        ed.apply();

        if (lastKidMode != kidsObject.isKidsMode || lastYear != kidsObject.birthYear) {
            stateWasChanged = true;
        }
        return stateWasChanged;
    }

    public static void setAgeChanged(boolean isChanged){
         ageChanged = isChanged;
    }

    /**
     * Only one listener is kept; a later call replaces it and null removes it.
     */
    public static void setKidsModeListener(KidsModeListener listener){
        kidsListener = listener;
    }

    public interface KidsModeListener {
        void onTimeLimitEnd();
    }
}
