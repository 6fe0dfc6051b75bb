/*
 * Reads user preferences, experiment settings and device facts to set up ExoPlayer playback. It
 * decides whether the player can run on this device and whether the user has it enabled. It picks
 * buffering durations for the chosen caching level and maps the quality preference onto a
 * SpleenyTrackSelector policy. It also builds a cached user-agent string and provides one OkHttp
 * client that callers share. The exception type here carries the MIME type of a track no codec
 * could play.
 */
package ru.cn.player.exoplayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import ru.cn.api.experiments.ExperimentsManager;
import ru.cn.tw.settings.Preferences;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;

public class ExoPlayerUtils {

    /**
     * Maps a stream version to its built user-agent string; entries are never removed, so each
     * version is built once per process.
     */
    private static Map<String, String> userAgents = new HashMap<>();

    /**
     * Single client with a 15 s connect timeout and 30 s read and write timeouts, returned by
     * every call to defaultCallFactory.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15000, TimeUnit.MILLISECONDS)
            .writeTimeout(30000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .build();

    public static OkHttpClient defaultCallFactory() {
        return httpClient;
    }

    /**
     * Returns milliseconds of media to buffer before playback starts, keyed by the caching_level
     * preference.
     */
    public static int initialBufferDuration(Context context) {
        int level = Preferences.getInt(context, "caching_level");
        int millis = 3000;

        if (ExperimentsManager.eligibleForExperiment("caching_level")) {
            List<String> extras = ExperimentsManager.extras("caching_level");

            // The experiment supplies twelve values: indexes 0 to 5 are start-up durations for
            // levels 0 to 5, and 6 to 11 are the matching rebuffer durations read by
            // rebufferDuration. Any other list size uses the built-in table. A non-numeric entry
            // makes parseInt throw.
            if (extras.size() == 12) {
                switch (level) {
                    case 0:
                        return Integer.parseInt(extras.get(0));
                    case 1:
                        return Integer.parseInt(extras.get(1));
                    case 2:
                        return Integer.parseInt(extras.get(2));
                    case 3:
                        return Integer.parseInt(extras.get(3));
                    case 4:
                        return Integer.parseInt(extras.get(4));
                    case 5:
                        return Integer.parseInt(extras.get(5));
                }
            }
        }

        // Built-in table: levels 2 to 5 give 5, 10, 20 and 30 s. Level 0, level 1 or any unknown
        // level keeps 3000 ms. For example, level 3 returns 10000.
        switch (level) {
            case 2:
                millis = 5000;
                break;
            case 3:
                millis = 10000;
                break;
            case 4:
                millis = 20000;
                break;
            case 5:
                millis = 30000;
                break;
        }

        return millis;
    }

    /**
     * Needs an SDK above 15 and a configuration that allows "exoplayer". Two manufacturers are
     * excluded only on the listed device models; their other models pass.
     */
    public static boolean isAvailable(Context context) {
        return android.os.Build.VERSION.SDK_INT > 15
                && Config.restrictions().allows("exoplayer")
                && (!"Rombica".equals(android.os.Build.MANUFACTURER)
                || (!"SBD_LX001".equals(android.os.Build.DEVICE) && !"SBQ-UHD".equals(android.os.Build.DEVICE)))
                && (!"Eltex".equals(android.os.Build.MANUFACTURER)
                || (!"NV310WAC".equals(Build.DEVICE) && !"NV312W".equals(Build.DEVICE)
                && !"NV-310-Wac:revB".equals(Build.DEVICE)));
    }

    /**
     * The advanced_playback preference must be true. If that key has never been stored, the device
     * must also be outside the exoplayer_block experiment. An explicitly stored value skips the
     * experiment check.
     */
    public static boolean isUsable(Context context) {
        return ExoPlayerUtils.isAvailable(context) &&
                (Preferences.hasKey(context, "advanced_playback") || !ExperimentsManager.eligibleForExperiment("exoplayer_block")) &&
                Preferences.getBoolean(context, "advanced_playback");
    }

    /**
     * quality_level 0 maps to the lowest-height policy and 2 to the highest; 1 or any other value
     * leaves track selection to the default.
     */
    public static int qualityRestriction(Context context) {
        switch (Preferences.getInt(context, "quality_level")) {
            case 0:
                return SpleenyTrackSelector.RESTRICTION_FIRST_LOWEST;
            case 2:
                return SpleenyTrackSelector.RESTRICTION_LAST_HIGHEST;
        }

        return SpleenyTrackSelector.RESTRICTION_NONE;
    }

    public static int rebufferDuration(Context context) {
        int level = Preferences.getInt(context, "caching_level");
        int millis = 5000;

        if (ExperimentsManager.eligibleForExperiment("caching_level")) {
            List<String> extras = ExperimentsManager.extras("caching_level");

            if (extras.size() == 12) {
                switch (level) {
                    case 0:
                        return Integer.parseInt(extras.get(6));
                    case 1:
                        return Integer.parseInt(extras.get(7));
                    case 2:
                        return Integer.parseInt(extras.get(8));
                    case 3:
                        return Integer.parseInt(extras.get(9));
                    case 4:
                        return Integer.parseInt(extras.get(10));
                    case 5:
                        return Integer.parseInt(extras.get(11));
                }
            }
        }

        switch (level) {
            case 2:
                millis = 10000;
                break;
            case 3:
                millis = 20000;
                break;
            case 4:
                millis = 30000;
                break;
            case 5:
                millis = 40000;
                break;
        }

        return millis;
    }

    /**
     * Format: app label "/" versionName, then the OS, device-type and device strings, then "Exo/"
     * and the given version, separated by spaces.
     */
    public static String userAgent(Context context, String streamCompleteVersion) {
        String userAgent = userAgents.get(streamCompleteVersion);

        if (userAgent == null) {
            try {
                PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                userAgent = context.getString(packInfo.applicationInfo.labelRes) + "/" + packInfo.versionName +
                        " " + Utils.getOSString() +
                        " " + Utils.getDeviceTypeString(context) +
                        " " + Utils.getDeviceString() +
                        " Exo/" + streamCompleteVersion;
            } catch (PackageManager.NameNotFoundException e) {
                // When the package lookup fails, the agent falls back to just "Exo/" plus the
                // version, and that fallback is cached like a normal result.
                e.printStackTrace();
                userAgent = "Exo/" + streamCompleteVersion;
            }

            userAgents.put(streamCompleteVersion, userAgent);
        }

        return userAgent;
    }

    /**
     * Unchecked, so it can be wrapped as the cause of an ExoPlaybackException; mime may be null
     * when no offending format was found.
     */
    public static class UnsupportedCodecException extends RuntimeException {

        public final String mime;

        UnsupportedCodecException(String message, String mime) {
            super(message + ", mime = " + mime);
            this.mime = mime;
        }
    }
}
