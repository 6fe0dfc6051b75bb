/*
 * Static wrapper over one private SharedPreferences file that reads and writes typed values by
 * key. Each getter looks up a fallback in the shared static defaults map and passes it as the
 * SharedPreferences default, so a stored value always wins over the map. The map is filled by the
 * static initializer and can be changed at runtime through overrideDefaults. Setters write with
 * apply(), which updates memory at once and writes to disk in the background.
 */
package ru.cn.tw.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class Preferences {
    private static final String APP_PREFERENCES = "app_preferences";

    /**
     * Shared by all callers; each value must have the type its getter casts to (Boolean, Integer
     * or String), or that getter throws ClassCastException.
     */
    private static HashMap<String, Object> defaults = new HashMap<>();

    static {
        defaults.put("advanced_playback", true);
        defaults.put("caching_level", 0);
        defaults.put("quality_level", 1);
        defaults.put("scaling_level", 0);
        defaults.put("pin_disabled", false);
        defaults.put("porno_disabled", false);
        defaults.put("multicast_streams", false);
        defaults.put("tv_interface", false);
        defaults.put("udp_proxy_enabled", false);
    }

    public static boolean getBoolean(Context context, String key) {
        // A key missing from defaults falls back to false; e.g. getBoolean(ctx,
        // "advanced_playback") with nothing stored returns true from the map.
        boolean defValue = false;

        if (defaults.containsKey(key)) {
            defValue = (Boolean) defaults.get(key);
        }

        SharedPreferences preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key) {
        // A key missing from defaults falls back to 0; e.g. "quality_level" with nothing stored
        // returns 1.
        int defValue = 0;

        if (defaults.containsKey(key)) {
            defValue = (Integer) defaults.get(key);
        }

        SharedPreferences preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getInt(key, defValue);
    }

    public static String getString(Context context, String key) {
        // A key missing from defaults gives null, so with nothing stored the result is null.
        String defValue = null;

        if (defaults.containsKey(key)) {
            defValue = (String) defaults.get(key);
        }

        SharedPreferences preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(key, defValue);
    }

    /**
     * Checks only the stored file, not defaults, so a key that has only a default value gives
     * false.
     */
    public static boolean hasKey(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        return preferences.contains(key);
    }

    /**
     * Only boolean defaults can be set here; the new value affects later reads of keys that have
     * nothing stored.
     */
    public static void overrideDefaults(String key, boolean value) {
        defaults.put(key, value);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(key, value);
        editor.apply();
    }

    public static void setString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(key, value);
        editor.apply();
    }
}
