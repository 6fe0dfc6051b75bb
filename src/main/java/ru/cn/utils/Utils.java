/*
 * Holds device-capability flags and identity values that Init computes once and the static
 * accessors read later. It also supplies stateless helpers: ad-targeting URL building, device and
 * OS description strings, Calendar construction, bitmap masking, theme attribute lookup and
 * version comparison. Init must run first. Until then isTV, isLauncherInstalled,
 * shouldAvoidWebView, maybeCanPlayMulticast and the multicast part of isSupportMulticast see
 * false, and getSignature() sees null. The D-pad counter links registerDPadKey, which counts arrow
 * presses, to changeToTVMode, which acts once eight have been counted.
 */
package ru.cn.utils;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.UUID;

import ru.cn.api.experiments.ExperimentsManager;
import ru.cn.player.exoplayer.ExoPlayerUtils;
import ru.cn.tw.settings.Preferences;
import ru.cn.tw.settings.UDPProxySettings;

public final class Utils {
    /**
     * Counts arrow-key presses from a D-pad while the TV flag is false. registerDPadKey increments
     * it and changeToTVMode compares it against 8.
     */
    private static int counterDPadKey = 0;
    /**
     * Set in Init from the UI mode, a stored preference or a device list. changeToTVMode can also
     * switch it to true at runtime.
     */
    private static boolean isTV;
    /**
     * Only probed when the device is a TV at Init, so it stays false on every other device.
     */
    private static boolean isMulticastCapable;
    private static boolean canPlayMulticast;
    private static boolean shouldAvoidWebView;
    private static boolean isLauncherInstalled;
    /**
     * In-memory copy of the persisted install UUID, filled by the first getUUID call.
     */
    private static String installID;
    /**
     * Lazily cached ANDROID_ID. A null lookup result is not cached, so the next call queries
     * again.
     */
    private static String androidId = null;
    /**
     * Base64 SHA-1 digest of the first signing certificate, set in Init. It stays null before Init
     * or when the lookup fails.
     */
    private static String signature = null;

    /**
     * Picasso.setSingletonInstance throws if a singleton already exists, so Init can run only once
     * per process.
     */
    public static void Init(Context context) {

        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(new OkHttp3Downloader(context));
        Picasso picasso = builder.build();
        Picasso.setSingletonInstance(picasso);

        isLauncherInstalled = checkLauncherInstalled(context);
        isTV = checkIsTV(context);

        // On TV, the multicast_streams preference defaults to true, which lets isSupportMulticast
        // accept multicast without a stored choice.
        if (isTV) {
            Preferences.overrideDefaults("multicast_streams", true);
            isMulticastCapable = checkMulticast();
        }

        // Must follow checkIsTV, because checkCanPlayMulticast reads isTV for its last group of
        // device checks.
        canPlayMulticast = checkCanPlayMulticast();
        shouldAvoidWebView = checkShouldAvoidWebView();
        signature = getSignature(context);
    }

    /**
     * Always adds install_id and adds gad_id only when getGadId returns a value. getGadId can
     * block while it asks the advertising ID client.
     */
    public static String appendAdTargetingParams(Context context, String url) {
        Uri anyUri = Uri.parse(url);
        String gadId = getGadId(context);

        if (!anyUri.isOpaque()) { // proper hierarchical URI
            Uri.Builder uriBuilder = anyUri.buildUpon();
            uriBuilder.appendQueryParameter("install_id", getUUID(context));

            if (gadId != null)
                uriBuilder.appendQueryParameter("gad_id", gadId);

            anyUri = uriBuilder.build();
        } else { // opaque URI: targeting params are appended to the encoded query string
            // An opaque URI has no hierarchical query to append to, so the pairs are joined into a
            // raw "key=value&key=value" string. These values are not percent-encoded.
            String opaqueQueryString = anyUri.getEncodedQuery();

            List<String> queryParams = new ArrayList<>();
            if (!TextUtils.isEmpty(opaqueQueryString))
                queryParams.add(opaqueQueryString);

            queryParams.add(TextUtils.join("=", Arrays.asList("install_id", getUUID(context))));

            if (gadId != null)
                queryParams.add(TextUtils.join("=", Arrays.asList("gad_id", gadId)));

            opaqueQueryString = TextUtils.join("&", queryParams);
            String opaquePart = anyUri.getEncodedSchemeSpecificPart();
            // The separator depends on whether the scheme-specific part already holds a '?'. For
            // example, "tel:123" becomes "tel:123?install_id=U".
            anyUri = anyUri.buildUpon().encodedOpaquePart(opaquePart + (opaquePart.contains("?") ? "&" : "?") + opaqueQueryString).build();
        }

        return anyUri.toString();
    }

    /**
     * Does nothing until at least 8 D-pad arrow presses have been counted. Storing
     * tv_interface=true makes checkIsTV report a TV on every later Init, even without the
     * television UI mode.
     */
    public static void changeToTVMode(Context context) {
        if (counterDPadKey >= 8) {
            isTV = true;
            Preferences.setBoolean(context, "tv_interface", true);

            // restart activity
            PackageManager packageManager = context.getPackageManager();
            // Relaunching the app's own launch intent with CLEAR_TOP rebuilds the activity stack
            // so the TV interface loads.
            Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Matches the build against fixed device and model identifiers. The final group only counts
     * when isTV is already true, so the result depends on Init's order.
     */
    private static boolean checkCanPlayMulticast() {
        return "NV312W".equals(Build.DEVICE)
                || "NV-310-Wac:revB".equals(Build.DEVICE)
                || "NV310WAC".equals(Build.DEVICE)
                || "NV501WAC".equals(Build.DEVICE)
                || "NV501".equals(Build.DEVICE)
                || ("TVIP".equalsIgnoreCase(Build.MANUFACTURER) && "tvip_s410".equals(Build.DEVICE))
                || "Vermax HD100".equals(Build.MODEL)
                || "Vermax UHD200".equals(Build.MODEL)
                || ("NVIDIA".equals(Build.MANUFACTURER) && "foster".equals(Build.DEVICE))
                || ("Asus".equals(Build.MANUFACTURER) && "fugu".equals(Build.DEVICE))
                || (isTV && (Build.DEVICE.startsWith("rk30sdk")
                || Build.DEVICE.startsWith("rk31sdk")
                || ("MBX".equals(Build.MANUFACTURER)
                && ("g18ref".equals(Build.DEVICE)
                || "f16ref".equals(Build.DEVICE)
                || "m201".equals(Build.DEVICE)))));
    }

    /**
     * Checked in priority order. The system television UI mode wins outright. Next comes a stored
     * tv_interface preference, which can be true or false and so can also turn off the device-list
     * match. The device list is used only when neither applies.
     */
    private static boolean checkIsTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return true;

        if (Preferences.hasKey(context, "tv_interface"))
            return Preferences.getBoolean(context, "tv_interface");

        // known TV boxes that don't report the television UI mode
        return ("DEXP".equals(Build.MANUFACTURER)
                && ("AL-1000".equals(Build.DEVICE)
                || "AL-3000".equals(Build.DEVICE)
                || "AL-2020".equals(Build.DEVICE)
                || "AL5000".equals(Build.DEVICE)
                || "AL-3020".equals(Build.DEVICE)
                || "LD300".equals(Build.DEVICE)))

                || ("Xiaomi".equals(Build.MANUFACTURER) && ("MIBOX3".equals(Build.MODEL) || "MiBOX3".equals(Build.MODEL)))
                || ("rockchip".equals(Build.MANUFACTURER)
                && ("gxt_stb_3188".equals(Build.DEVICE)
                || "rk3368_box".equals(Build.DEVICE)
                || "gxt_dongle_3188".equals(Build.DEVICE)
                || "rk31_872xu".equals(Build.DEVICE)
                || "rk322x_box".equals(Build.DEVICE)
                || "rk322x".equals(Build.DEVICE)
                || "UM-501TV".equals(Build.MODEL)
                || "MK908".equals(Build.MODEL)
                || "MK908II".equals(Build.MODEL)
                || "mk808b".equals(Build.MODEL)
                || "R89".equals(Build.MODEL)
                || "A95X_R1".equals(Build.MODEL)
                || "M8S-MINI".equals(Build.MODEL))
        )
                || ("softwinners".equals(Build.BRAND)
                && ("AndroidTV-CS918S".equals(Build.MODEL) || "mars-ov5640".equals(Build.DEVICE)
                || "mars-tsticonbit".equals(Build.DEVICE)))
                || ("Haier".equals(Build.MANUFACTURER) && "TVSC".equals(Build.BRAND))
                || ("iconBIT".equals(Build.BRAND) && !Build.MODEL.startsWith("NT-"))
                || "Vermax HD100".equals(Build.MODEL)
                || "Vermax UHD200".equals(Build.MODEL)
                || "M3 Enjoy TV Box".equals(Build.MODEL)
                || "MBX".equals(Build.MANUFACTURER)
                || "MINIX".equals(Build.MANUFACTURER)
                || "minix".equals(Build.MANUFACTURER)
                || "Netxeon".equals(Build.MANUFACTURER)
                || "Infomir".equals(Build.MANUFACTURER)
                || "UGOOS".equals(Build.MANUFACTURER)
                || "amlogic".equalsIgnoreCase(Build.MANUFACTURER)
                || "Hisilicon".equals(Build.MANUFACTURER)
                || "Rombica".equals(Build.BRAND)
                || "HIMEDIA".equals(Build.BRAND)
                || "Konka".equals(Build.BRAND);
    }

    /**
     * Looks up the fixed package by name. A missing package logs the exception and yields false.
     */
    private static boolean checkLauncherInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo launcherInfo = null;
        try {
            launcherInfo = packageManager.getPackageInfo("ru.cn.launcher", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return launcherInfo != null;
    }

    /**
     * Uses the presence of the kernel's IGMP membership table in procfs as a sign that multicast
     * is supported.
     */
    private static boolean checkMulticast() {
        return new File("/proc/net/igmp").exists();
    }

    private static boolean checkShouldAvoidWebView() {
        return "LeMobile".equals(Build.MANUFACTURER)
                && "le_s2_ww".equals(Build.DEVICE);
    }

    /**
     * Reads the dimension resource and applies a dip-to-pixel conversion. The cast truncates the
     * fraction.
     */
    public static int dpToPx(int dimenResId, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, resources.getDimension(dimenResId), resources.getDisplayMetrics());
    }

    /**
     * Truncates the fraction: 3 dp at density 1.75 gives 5.25, which becomes 5.
     */
    public static int dpToPx(Context ctx, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Null becomes "na". Spaces become underscores before URL-encoding, so "Some Model" encodes as
     * "Some_Model" instead of "Some+Model". UTF-8 is a charset every JVM must support, so the
     * catch does not fire in practice.
     */
    private static String encodedString(String str) {
        if (str == null)
            return "na";

        str = str.replace(" ", "_");

        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignored
        }

        return str;
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe. setCalendar
     * makes the output use the given calendar's time zone.
     */
    public static String format(Calendar calendar, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setCalendar(calendar);
        return format.format(calendar.getTime());
    }

    public static String getAndroidId(Context context) {
        if (androidId == null)
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return androidId;
    }

    /**
     * Falls back to "unknown" only when the app's own package cannot be found.
     */
    public static String getAppVersionName(Context ctx) {
        String versionName;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "unknown";
        }

        return versionName;
    }

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Month is 1-based here and is converted to Calendar's 0-based value, so 1 maps to
     * Calendar.JANUARY.
     */
    public static Calendar getCalendar(int year, int month, int day) {
        return getCalendar(year, month, day, 0, 0, 0);
    }

    public static Calendar getCalendar(int year, int month, int day, int timeOffset) {
        return getCalendar(year, month, day, 0, 0, 0, timeOffset);
    }

    /**
     * Starts from the current instant in the default zone, then overwrites each field. Clearing
     * milliseconds makes two calendars built from the same arguments compare equal.
     */
    public static Calendar getCalendar(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * timeOffset is in seconds, and SimpleTimeZone takes milliseconds. For example, 10800 gives a
     * 10,800,000 ms offset (UTC+3) with the ID "10800".
     */
    public static Calendar getCalendar(int year, int month, int day, int hour, int minute, int second, int timeOffset) {
        Calendar calendar = getCalendar(year, month, day, hour, minute, second);
        calendar.setTimeZone(new SimpleTimeZone(timeOffset * 1000, String.valueOf(timeOffset)));
        return calendar;
    }

    /**
     * Parses "yyyy-MM-dd" to midnight in the default zone and throws ParseException on input that
     * does not match. The formatter is lenient, so an out-of-range month rolls over into the next
     * year.
     */
    public static Calendar getCalendar(String ucDate) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.setTime(format.parse(ucDate));

        return c;
    }

    public static Calendar getCalendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        return c;
    }

    /**
     * Builds the form BRAND.MODEL/BOARD.DEVICE.ABI. Each part goes through encodedString, so a
     * missing ABI appears as "na".
     */
    public static String getDeviceString() {
        return encodedString(Build.BRAND) + "." + encodedString(Build.MODEL) + "/"
                + encodedString(Build.BOARD) + "." + encodedString(Build.DEVICE) + "." + encodedString(getMainCPUABI());
    }

    /**
     * Produces "stb", "tablet" or "phone" followed by "/" and the encoded manufacturer. The stb
     * case relies on the flag set in Init.
     */
    public static String getDeviceTypeString(Context context) {
        StringBuilder str = new StringBuilder();

        if (Utils.isTV())
            str.append("stb");
        else if (Utils.isTablet(context))
            str.append("tablet");
        else
            str.append("phone");

        str.append("/").append(encodedString(Build.MANUFACTURER));
        return str.toString();
    }

    /**
     * Returns null when ad tracking is limited or when any exception occurs, including a missing
     * Play services client.
     */
    public static String getGadId(Context context) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null && !adInfo.isLimitAdTrackingEnabled())
                return adInfo.getId();
        } catch (Exception e) {
            // advertising id unavailable
        }
        return null;
    }

    /**
     * On API 21 and later, returns the first supported ABI, or null if none are listed. On older
     * builds, CPU_ABI2 is preferred when it names x86 or arm64-v8a.
     */
    private static String getMainCPUABI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return (Build.SUPPORTED_ABIS.length > 0) ? Build.SUPPORTED_ABIS[0] : null;

        if ("x86".equals(Build.CPU_ABI2)
                || "arm64-v8a".equals(Build.CPU_ABI2))
            return Build.CPU_ABI2;

        return Build.CPU_ABI;
    }

    /**
     * Gives a value such as "Android/" followed by the release string.
     */
    public static String getOSString() {
        StringBuilder str = new StringBuilder();
        str.append("Android")
                .append("/").append(getOSVersion());
        return str.toString();
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSignature() {
        return signature;
    }

    /**
     * The "SHA" algorithm is SHA-1, so the 20-byte digest encodes to 28 Base64 characters. NO_WRAP
     * keeps a newline out of the result. Only the first signature is hashed.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private static String getSignature(Context ctx) {
        try {
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] signatures = packageInfo.signatures;
            if (signatures.length > 0) {
                Signature sig = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());

                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }

        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // suppressed
        }

        return null;
    }

    /**
     * Generated once and kept in the "uuid" preferences file. apply() writes asynchronously, but
     * the in-memory field already holds the value, so later calls in the same process agree.
     */
    public static String getUUID(Context ctx) {
        if (installID != null)
            return installID;

        SharedPreferences prefs = ctx.getSharedPreferences("uuid", Context.MODE_PRIVATE);
        installID = prefs.getString("uuid", null);
        if (installID == null) {
            installID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uuid", installID);
            editor.apply();
        }

        return installID;
    }

    /**
     * Masks the size bits out of screenLayout and compares them with the LARGE size class.
     */
    public static boolean isLarge(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLauncherInstalled() {
        return isLauncherInstalled;
    }

    /**
     * Decided in order. An enabled UDP proxy always allows multicast. A device without IGMP
     * support, or one placed in the multicast_block experiment, is refused. Otherwise the fixed
     * device list decides, unless the preference overrides it.
     */
    public static boolean isSupportMulticast(Context context) {
        if (new UDPProxySettings(context).isEnabled())
            return true;

        if (!isMulticastCapable)
            return false;

        if (ExperimentsManager.eligibleForExperiment("multicast_block"))
            return false;

        if (ExoPlayerUtils.isUsable(context)) {
            // The value is read before hasKey is checked. When nothing is stored, getBoolean
            // returns the default, which Init sets to true on TV, and that default still allows
            // multicast.
            boolean multicast = Preferences.getBoolean(context, "multicast_streams");
            if (Preferences.hasKey(context, "multicast_streams"))
                return multicast;
            else if (multicast)
                return true;
        }

        return canPlayMulticast;
    }

    public static boolean isTV() {
        return isTV;
    }

    /**
     * Covers both the LARGE and XLARGE screen-size classes.
     */
    public static boolean isTablet(Context ctx) {
        return isLarge(ctx) || isXLarge(ctx);
    }

    public static boolean isXLarge(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * maskedBitmap recycles the decoded resource bitmap, so only the returned drawable's bitmap
     * stays usable.
     */
    public static Drawable maskedDrawable(Context context, int bitmapRes, int mask) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapRes);
        return new BitmapDrawable(context.getResources(), maskedBitmap(context, bitmap, mask));
    }

    /** Keeps the bitmap only where the mask drawable has alpha; the given bitmap is recycled. */
    public static Bitmap maskedBitmap(Context context, Bitmap bitmap, int mask) {
        bitmap.setHasAlpha(true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Drawing happens on a new ARGB_8888 bitmap because the source may be immutable.
        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable drawableMask = context.getResources().getDrawable(mask);

        Paint paint = new Paint();
        // With SRC_IN, each bitmap pixel is kept in proportion to the alpha already on the canvas.
        // The mask must therefore be drawn before the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(mutableBitmap);

        drawableMask.setBounds(0, 0, width, height);
        drawableMask.draw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        bitmap.recycle();
        return mutableBitmap;
    }

    /**
     * True if either the device list or the IGMP check matched at Init. User preferences are
     * ignored.
     */
    public static boolean maybeCanPlayMulticast() {
        return canPlayMulticast || isMulticastCapable;
    }

    /**
     * Counts only key-down events from a D-pad source for the four arrow keys, and only while not
     * in TV mode. Returns true on exactly the eighth counted press, and false on every press after
     * it.
     */
    public static boolean registerDPadKey(KeyEvent event) {
        if (!isTV
                && (event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                counterDPadKey++;

                if (counterDPadKey == 8)
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns the resource ID the theme attribute resolves to. If the attribute does not resolve,
     * the attribute ID itself comes back. A literal value such as a plain color resolves with
     * resourceId 0.
     */
    public static int resolveResourse(Context context, int attr) {
        TypedValue outValue = new TypedValue();

        if (context.getTheme().resolveAttribute(attr, outValue, true))
            return outValue.resourceId;

        return attr;
    }

    public static boolean shouldAvoidWebView() {
        return shouldAvoidWebView;
    }

    /**
     * Splits on dots and compares numerically at the first textually different segment. "1.10"
     * against "1.9" compares 10 with 9 and gives 1. "1.02" against "1.2" gives 0. A non-numeric
     * differing segment throws NumberFormatException.
     */
    public static int versionCompare(String a, String b) {
        String[] str1 = a.split("\\.");
        String[] str2 = b.split("\\.");

        int i = 0;
        while (i < str1.length && i < str2.length) {
            if (str1[i].equals(str2[i]))
                i++;
            else
                break;
        }

        // If both arrays still have a segment, the loop stopped at a difference. Otherwise one
        // version is a prefix of the other, and the longer one is greater, so "1.2" against
        // "1.2.0" gives -1.
        if (i < str1.length && i < str2.length)
            return Integer.signum(Integer.valueOf(str1[i]).compareTo(Integer.valueOf(str2[i])));
        else
            return Integer.signum(str1.length - str2.length);
    }
}
