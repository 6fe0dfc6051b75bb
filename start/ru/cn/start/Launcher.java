package ru.cn.start;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowArscResourcesImpl;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.cn.launcher.KidsModeProvider;
import ru.cn.launcher.ReminderReceiver;
import server.BackendServer;

/**
 * The program's start, not a test: the part of an Android device that starts the app, shows its
 * screen and passes on a person's input, with Robolectric as the host. It starts the replacement
 * server, sets the simulated device up as a phone or a TV, creates the application, launches the
 * app as a launcher does, follows each activity the app starts, and after the start and after each
 * input step lets the app settle, saves a picture of the screen and prints the texts it shows.
 * ./run selects it by name; its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {Launcher.SignedPackages.class, Launcher.WrappingResolver.class, Launcher.ColourDrawables.class, Launcher.StandardToasts.class,
        Launcher.UnreadableSources.class, Launcher.UpdatedExtras.class})
public class Launcher {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Activity> stopped = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Activity, Object[]> resultTargets = new IdentityHashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    private final Set<Notification> notifications = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Activity, Object> permissionsAnswered = new IdentityHashMap<>();
    private final Map<WebView, String> loadedUrls = new IdentityHashMap<>();
    private final Map<WebView, String> pages = new IdentityHashMap<>();
    private final Map<WebView, String> pageUrls = new IdentityHashMap<>();
    private Application app;
    private Intent launchIntent;
    private File out;
    /** The dialog id of the remote service's last event that named one; {dialogId} in a broadcast step. */
    private static volatile long heardDialogId;
    private int shots;
    private Toast lastToast;
    private List<Rect> covering = new ArrayList<>();

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void phone() throws Exception {
        run(false);
    }

    /** A TV reports the television UI mode and starts out of touch mode. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void tv() throws Exception {
        run(true);
    }

    private void run(boolean tv) throws Exception {
        // A device creates and binds the app's own services.
        System.setProperty("robolectric.bindRealServices", "true");
        Context system = ActivityThread.currentActivityThread().getSystemContext();
        if (tv) {
            ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
            shadowOf(system.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        // The device's decoders: any http source plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String uri = ReflectionHelpers.getField(source, "dataSource");
            return uri.startsWith("http") ? mediaInfo(uri) : null;
        });
        out = new File(System.getProperty("out", "target/run"));
        out.mkdirs();
        framesAtTheClocksPace();

        String apiUrl = BackendServer.start();
        System.out.println("server: " + apiUrl);
        installFirst(system);
        installMail(system);
        app = RuntimeEnvironment.getApplication();

        PackageManager packages = app.getPackageManager();
        Intent launch = tv ? packages.getLeanbackLaunchIntentForPackage(app.getPackageName())
                : packages.getLaunchIntentForPackage(app.getPackageName());
        Bundle fromLauncher = new Bundle();
        fromLauncher.putString("api_url", apiUrl);
        launch.putExtra("bundleFromLauncher", fromLauncher);
        launchIntent = launch;
        launch(launch);
        settle(15000);
        show("start");

        String steps = System.getProperty("steps", "");
        for (String step : steps.split("\n")) {
            if (step.isEmpty()) continue;
            System.out.println("\n> " + step);
            try {
                step(step);
            } catch (StepRefused e) {
                System.out.println("step not done: " + e.getMessage());
            }
            settle(step.startsWith("wait:") ? 1000 : 15000);
            show(step);
        }
    }

    /** A step that the screen as it is does not allow; the app's own exceptions end the run. */
    private static class StepRefused extends RuntimeException {
        StepRefused(String message) {
            super(message);
        }
    }

    /** The device's package manager: an installed app carries its signing certificate. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class SignedPackages extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageInfo(String name, int flags) throws PackageManager.NameNotFoundException {
            PackageInfo info = super.getPackageInfo(name, flags);
            if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
                info.signatures = new Signature[] {new Signature("30820101")};
            }
            return info;
        }
    }

    /** As on a device, a provider's cursor reaches the app wrapped by the content resolver. */
    @Implements(ContentResolver.class)
    public static class WrappingResolver extends ShadowContentResolver {
        @Implementation
        @Override
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            awaitFirstFrame();
            Cursor cursor = super.query(uri, projection, selection, args, order);
            return cursor == null ? null : new CursorWrapper(cursor);
        }

        @Implementation
        @Override
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String order,
                CancellationSignal signal) {
            awaitFirstFrame();
            Cursor cursor = super.query(uri, projection, selection, args, order, signal);
            return cursor == null ? null : new CursorWrapper(cursor);
        }
    }

    /**
     * A drawable given as a plain colour has no resource id; a device asks it no resource name, where
     * Robolectric asks for id 0 and prints "Invalid ID 0x00000000.".
     */
    @Implements(className = "android.content.res.ResourcesImpl", isInAndroidSdk = false)
    public static class ColourDrawables extends ShadowArscResourcesImpl {
        @RealObject
        private Object real;

        @Implementation
        @Override
        public Drawable loadDrawable(Resources wrapper, TypedValue value, int id, int density, Resources.Theme theme) {
            return id != 0 ? super.loadDrawable(wrapper, value, id, density, theme)
                    : reflector(Loading.class, real).loadDrawable(wrapper, value, id, density, theme);
        }

        @ForType(className = "android.content.res.ResourcesImpl")
        interface Loading {
            @Direct
            Drawable loadDrawable(Resources wrapper, TypedValue value, int id, int density, Resources.Theme theme);
        }
    }

    /**
     * A device gives a text toast of an app that targets SDK 29 or lower its standard view: the
     * framework's LinearLayout holding the message. Robolectric's toast has no view.
     */
    @Implements(Toast.class)
    public static class StandardToasts extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            return makeText(context, context.getString(resId), duration);
        }

        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            int layout = Resources.getSystem().getIdentifier("transient_notification", "layout", "android");
            View view = LayoutInflater.from(context).inflate(layout, null);
            ((TextView) view.findViewById(android.R.id.message)).setText(text);
            toast.setView(view);
            return toast;
        }
    }

    /**
     * A device's MediaPlayer that can't read its source (HTTP 404, connection refused) ends the preparation in its
     * error callback: MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO.
     */
    @Implements(MediaPlayer.class)
    public static class UnreadableSources extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void prepareAsync() {
            super.prepareAsync();
            if (getMediaInfo().getPreparationDelay() < 0) {
                postEventDelayed((player, shadow) -> shadow.invokeErrorListener(
                        MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO), 300);
            }
        }
    }

    /**
     * A device's FLAG_UPDATE_CURRENT replaces the extras of the pending intent's last intent with the new one's
     * (a push's notification forgets the previous push's action); Robolectric merges them.
     */
    @Implements(PendingIntent.class)
    public static class UpdatedExtras extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivities(Context context, int requestCode, Intent[] intents, int flags,
                Bundle options) {
            PendingIntent pending = ShadowPendingIntent.getActivities(context, requestCode, intents, flags, options);
            if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
                Intent[] kept = shadowOf(pending).getSavedIntents();
                kept[kept.length - 1].replaceExtras(intents[intents.length - 1]);
            }
            return pending;
        }
    }

    /** A playlist that ends lasts its segments' sum; any other stream is live and never completes. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(String uri) {
        String playlist = "";
        try {
            playlist = new String(new URL(uri).openStream().readNBytes(1 << 20), "UTF-8");
        } catch (java.io.IOException e) {
            System.out.println("player: " + uri + ": " + e);
            return new ShadowMediaPlayer.MediaInfo(-1, -1); // never prepared: see UnreadableSources
        }
        if (!playlist.contains("#EXT-X-ENDLIST")) {
            ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 300);
            live.events.remove(-1);
            live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            return withVideoSize(live);
        }
        double seconds = 0;
        Matcher segments = Pattern.compile("#EXTINF:([\\d.]+)").matcher(playlist);
        while (segments.find()) seconds += Double.parseDouble(segments.group(1));
        return withVideoSize(new ShadowMediaPlayer.MediaInfo((int) (seconds * 1000), 300));
    }

    /** As playback begins (its first millisecond), the decoder reports the picture's size, 1280x720. */
    public static ShadowMediaPlayer.MediaInfo withVideoSize(ShadowMediaPlayer.MediaInfo info) {
        info.scheduleEventAtOffset(1, (player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            ReflectionHelpers.setField(shadow, "videoHeight", 720);
            MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
            if (listener != null) listener.onVideoSizeChanged(player, 1280, 720);
        });
        return info;
    }

    // ---- the activity stack, as the device's activity manager keeps it

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the device's permission dialog, answered in follow()
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            System.out.println("opens another app: " + intent);
            if (intent.getExtras() != null) System.out.println("  it gets: " + describe(intent));
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        clearFor(intent, type);
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ActivityController<? extends Activity> kept = null; // the top activity that isn't finishing
        for (int i = stack.size() - 1; i >= 0 && kept == null; i--) {
            if (!stack.get(i).get().isFinishing()) kept = stack.get(i);
        }
        if (kept != null && kept.get().getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            System.out.println("new intent: " + type.getName());
            kept.newIntent(intent);
            return;
        }
        if (below != null) below.pause();
        System.out.println("activity: " + type.getName());
        stack.add(firstFrame(Robolectric.buildActivity(type, intent)));
        if (below != null && !below.get().isFinishing()) {
            below.stop();
            stopped.add(below.get());
            below.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The device's activity manager finishes the task's activities for FLAG_ACTIVITY_CLEAR_TASK, and for
     * FLAG_ACTIVITY_CLEAR_TOP the ones above the target's last instance and, unless the intent is also SINGLE_TOP,
     * that instance, which is created anew. They end in follow(), after the new one has started.
     */
    private void clearFor(Intent intent, Class<? extends Activity> type) {
        int flags = intent.getFlags();
        int from = stack.size();
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            from = 0;
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type && !stack.get(i).get().isFinishing()) {
                    from = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 ? i + 1 : i;
                    break;
                }
            }
        }
        for (int i = stack.size() - 1; i >= from; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) {
                System.out.println("clears: " + activity.getClass().getName());
                activity.finish();
            }
        }
    }

    /**
     * On a device a launched activity's first frame comes a frame after onResume, and with it what was posted to its
     * views (AppCompat builds the options menu there), while the loaders' background queries, started meanwhile,
     * answer later. Here the main thread is slower than a device's and the clock stands still while it works, so the
     * app's background provider queries wait (in {@link WrappingResolver}) until that first frame has been drawn.
     */
    private static volatile java.util.concurrent.CountDownLatch launching = new java.util.concurrent.CountDownLatch(0);

    public static <T extends Activity> ActivityController<T> firstFrame(ActivityController<T> controller) {
        launching = new java.util.concurrent.CountDownLatch(1);
        try {
            controller.setup();
            shadowOf(Looper.getMainLooper()).idleFor(org.robolectric.shadows.ShadowChoreographer.getFrameDelay());
        } finally {
            launching.countDown();
        }
        return controller;
    }

    static void awaitFirstFrame() {
        if (Looper.myLooper() == Looper.getMainLooper()) return;
        try {
            launching.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The app's own services run as started services do; they are created once. */
    private void startService(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            System.out.println("service of another app: " + intent);
            return;
        }
        Service service = services.get(info.serviceInfo.name);
        if (service == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
            service = Robolectric.buildService(type, intent).create().get();
            services.put(info.serviceInfo.name, service);
        }
        service.onStartCommand(intent, 0, services.size());
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == activity) return controller;
        }
        return null;
    }

    /** Starts what the app started, closes what it finished, answers permission requests. */
    private boolean follow() throws Exception {
        boolean changed = false;
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
        for (ShadowActivity.IntentForResult request; top() != null
                && (request = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
            requestCodes.put(request.intent, request.requestCode);
        }
        for (Intent intent : started) {
            Activity caller = top();
            launch(intent);
            if (requestCodes.containsKey(intent) && top() != caller) {
                resultTargets.put(top(), new Object[] {caller, requestCodes.get(intent)});
            }
            changed = true;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            startService(intent);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) controller.pause();
            if (!stopped.remove(activity)) controller.stop();
            controller.destroy();
            System.out.println("finished: " + activity.getClass().getName());
            Object[] target = resultTargets.remove(activity);
            if (target != null && controllerOf((Activity) target[0]) != null) {
                ShadowActivity finished = shadowOf(activity);
                shadowOf((Activity) target[0]).internalCallDispatchActivityResult(null, (Integer) target[1],
                        finished.getResultCode(), finished.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
                stopped.remove(back.get());
                back.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
                back.restart().resume().windowFocusChanged(true);
            }
            changed = true;
        }
        for (ActivityController<? extends Activity> controller : stack) {
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && permissionsAnswered.put(activity, request) != request) {
                // The person taps "Allow" in the device's permission dialog.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                System.out.println("permission dialog: allowed " + String.join(", ", request.requestedPermissions));
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                changed = true;
            }
        }
        return changed;
    }

    // ---- settling: the main looper runs what is due while the clock follows real time

    private void settle(long limitMs) throws Exception {
        long begin = System.currentTimeMillis();
        long last = begin;
        long quietSince = begin;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(now - last, 1)));
            last = now;
            // A long pass (an activity's start, a frame's layout) is work too; quiet counts from its end.
            boolean busy = follow() | browse() | !shadowOf(Looper.getMainLooper()).isIdle() | backgroundBusy()
                    | System.currentTimeMillis() - now > 100;
            if (busy) quietSince = System.currentTimeMillis();
            if (now - quietSince >= 500 || now - begin >= limitMs) break;
            Thread.sleep(20);
        }
    }

    /**
     * A device's display shows a frame at each vsync as time passes: a frame that the app asks for
     * waits for the next one (every 16 ms) instead of moving the clock on, as Robolectric's
     * Choreographer otherwise does, so an animation lasts its time on the clock.
     */
    private static void framesAtTheClocksPace() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
    }

    public static boolean backgroundBusy() {
        return busy(AsyncTask.THREAD_POOL_EXECUTOR) | busy(staticExecutor("android.support.v4.content.ModernAsyncTask"));
    }

    private static Executor staticExecutor(String className) {
        try {
            return ReflectionHelpers.getStaticField(Class.forName(className), "THREAD_POOL_EXECUTOR");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static boolean busy(Executor executor) {
        if (!(executor instanceof ThreadPoolExecutor)) return false;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    // ---- the screen: a picture of every window and the texts they show

    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown()) roots.add(root);
        }
        // As a device's window manager stacks them, an activity's own window lies below its dialogs, whenever they came.
        roots.sort(Comparator.comparing(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type
                != WindowManager.LayoutParams.TYPE_BASE_APPLICATION));
        return roots;
    }

    private void show(String step) throws Exception {
        String label = step.replaceAll("[^\\p{L}\\p{N}]+", "_");
        String name = String.format("%02d-%s.png", shots++, label.substring(0, Math.min(label.length(), 40)));
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        Bitmap screen = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        for (View root : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
            for (WebView view : webViews(root, new ArrayList<>())) {
                if (view.isShown() && pages.containsKey(view)) drawPage(canvas, view);
            }
        }
        File file = new File(out, name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        Activity activity = top();
        System.out.println("screen: " + (activity == null ? "(none)" : activity.getClass().getName())
                + "  picture: " + file.getPath());
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            covering = bounds(roots.subList(i + 1, roots.size()));
            printTexts(roots.get(i), false);
        }
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (notifications.add(posted.getNotification())) {
                System.out.println("  notification: " + notificationText(posted.getNotification()));
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            lastToast = toast;
        }
    }

    /** Robolectric's WebView draws nothing: the page's text stands in for its rendering. */
    private void drawPage(Canvas canvas, WebView view) {
        View room = room(view);
        int[] at = new int[2];
        room.getLocationOnScreen(at);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(16 * view.getResources().getDisplayMetrics().density);
        String page = pages.get(view);
        String text = title(page) + "\n\n" + page.replaceAll("(?is)<(head|title|script|style)\\b.*?</\\1>", "")
                .replaceAll("(?i)<(br|/p|/div|/h\\d|/li|/a|/tr|/form)\\b[^>]*>", "\n").replaceAll("<[^>]*>", "")
                .replaceAll("[ \\t\\r]+", " ").replaceAll(" *\n\\s*", "\n").trim();
        canvas.save();
        canvas.clipRect(at[0], at[1], at[0] + room.getWidth(), at[1] + room.getHeight());
        canvas.drawColor(Color.WHITE);
        canvas.translate(at[0] + 16, at[1] + 16);
        StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(room.getWidth() - 32, 1)).build().draw(canvas);
        canvas.restore();
    }

    /** Shown, not scrolled or clipped off the screen, and not under a window above its own. */
    private boolean onScreen(View view) {
        if (view instanceof WebView) view = room((WebView) view);
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return false;
        Rect own = bounds(view);
        for (Rect above : covering) {
            if (above.contains(own)) return false;
        }
        // A later sibling of it or of an ancestor, painted opaque over it, hides it too.
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
                View above = parent.getChildAt(i);
                Drawable paint = above.getBackground();
                if (above.isShown() && paint != null && paint.getOpacity() == PixelFormat.OPAQUE
                        && above.getAlpha() == 1 && bounds(above).contains(own)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static List<Rect> bounds(List<View> views) {
        List<Rect> rects = new ArrayList<>();
        for (View view : views) rects.add(bounds(view));
        return rects;
    }

    /** Robolectric's WebView measures itself empty: the page takes its parent's room. */
    private static View room(WebView view) {
        return view.getWidth() > 0 ? view : (View) view.getParent();
    }

    private void printTexts(View view, boolean focused) {
        if (!onScreen(view)) return;
        // The focus shows out of touch mode; in a focused list it is on the selected row.
        boolean inList = view.getParent() instanceof AdapterView && ((View) view.getParent()).isFocused();
        focused |= !view.isInTouchMode() && (inList ? view.isSelected() : view.isFocused() && !(view instanceof AdapterView));
        if (view instanceof WebView && pages.containsKey(view)) {
            String page = pages.get(view);
            System.out.println("  web page " + pageUrls.get(view) + ": " + title(page));
            Matcher links = LINK.matcher(page);
            while (links.find()) System.out.println("    link: " + plain(links.group(2)));
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.trim().isEmpty()) {
                System.out.println("  " + (focused ? "* " : "") + shown.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), focused);
        }
    }

    // ---- input steps

    private void step(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap": tap(find(arg)); break;
            case "hold": hold(arg); break;
            case "key": key(arg); break;
            case "back": key("BACK"); break;
            case "type": type(served(arg)); break;
            case "menu": menu(arg); break;
            case "link": link(arg); break;
            case "wait": settleFor(Double.parseDouble(arg)); break;
            case "broadcast": broadcast(intent(arg.replace("{dialogId}", String.valueOf(heardDialogId)))); break;
            case "service": startService(intent(arg)); break;
            case "notification": openNotification(arg); break;
            case "install": install(app, arg); break;
            case "restart": restart(); break;
            case "swipe": swipe(arg); break;
            case "network": network(arg); break;
            default: throw new StepRefused("unknown step " + step);
        }
    }

    private void settleFor(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            settle(Math.min(1000, end - System.currentTimeMillis()));
        }
    }

    /** Another app's intent, written as adb's am writes it: -a action -t type -p package --es/--ei/--el/--ez key value. */
    private static Intent intent(String args) {
        Intent intent = new Intent();
        List<String> list = new ArrayList<>();
        Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(args);
        while (word.find()) list.add(word.group(1) != null ? word.group(1) : word.group(2));
        String[] words = list.toArray(new String[0]);
        for (int i = 0; i < words.length; i++) {
            switch (words[i]) {
                case "-a": intent.setAction(words[++i]); break;
                case "-t": intent.setType(words[++i]); break;
                case "-p": intent.setPackage(words[++i]); break;
                case "--es": intent.putExtra(words[++i], words[++i]); break;
                case "--ei": intent.putExtra(words[++i], Integer.parseInt(words[++i])); break;
                case "--el": intent.putExtra(words[++i], Long.parseLong(words[++i])); break;
                case "--ez": intent.putExtra(words[++i], Boolean.parseBoolean(words[++i])); break;
                default: throw new StepRefused("unknown intent argument " + words[i]);
            }
        }
        return intent;
    }

    /** A broadcast for the app (-p) also reaches the receivers its manifest declares. */
    private void broadcast(Intent intent) throws Exception {
        if (intent.getPackage() != null) {
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                Class<?> type = Class.forName(info.activityInfo.name);
                ((BroadcastReceiver) type.getDeclaredConstructor().newInstance()).onReceive(app, intent);
            }
        }
        app.sendBroadcast(intent);
    }

    /** The person opens a notification of the app from the device's notification shade. */
    private void openNotification(String text) throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (notificationText(notification).toLowerCase().contains(text.toLowerCase())) {
                notification.contentIntent.send();
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(posted.getTag(), posted.getId());
                return;
            }
        }
        throw new StepRefused("no notification shows " + text);
    }

    private static String notificationText(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** A view by its text, or by its id as #name. */
    private View find(String what) {
        for (int pass = 0; pass < 2; pass++) {
            List<View> roots = windows();
            for (int i = roots.size() - 1; i >= 0; i--) {
                covering = bounds(roots.subList(i + 1, roots.size()));
                View found = find(roots.get(i), what, pass == 1);
                if (found != null) return found;
            }
        }
        throw new StepRefused("nothing on screen shows " + what);
    }

    private View find(View view, String what, boolean partly) {
        if (!onScreen(view)) return null;
        if (what.startsWith("#")) {
            // ids below 0x01000000 are set by code (View.generateViewId) and name no resource
            if (view.getId() > 0xffffff && what.substring(1).equals(idName(view))) return view;
        } else if (view instanceof TextView) {
            TextView field = (TextView) view;
            String text = field.getText().length() == 0 && field.getHint() != null ? field.getHint().toString()
                    : field.getText().toString();
            if (partly ? text.toLowerCase().contains(what.toLowerCase()) : text.equals(what)) return view;
        } else if (view.getContentDescription() != null && view.getContentDescription().toString().equals(what)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), what, partly);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A finger's touch on the middle of the view. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        touchMode(true);
        ShadowUiAutomation.injectInputEvent(down);
        ShadowUiAutomation.injectInputEvent(up);
    }

    /**
     * A finger's swipe across the middle of the screen, in the direction it moves (UP, DOWN, LEFT,
     * RIGHT): a swipe up scrolls a list on to its later rows.
     */
    private void swipe(String direction) {
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        float w = display.widthPixels, h = display.heightPixels;
        float[] from, to;
        switch (direction.toUpperCase()) {
            case "UP": from = new float[] {w / 2, h * 0.8f}; to = new float[] {w / 2, h * 0.2f}; break;
            case "DOWN": from = new float[] {w / 2, h * 0.2f}; to = new float[] {w / 2, h * 0.8f}; break;
            case "LEFT": from = new float[] {w * 0.8f, h / 2}; to = new float[] {w * 0.2f, h / 2}; break;
            case "RIGHT": from = new float[] {w * 0.2f, h / 2}; to = new float[] {w * 0.8f, h / 2}; break;
            default: throw new StepRefused("unknown direction " + direction);
        }
        touchMode(true);
        long time = SystemClock.uptimeMillis();
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        for (int i = 1; i <= 10; i++) {
            float x = from[0] + (to[0] - from[0]) * i / 10, y = from[1] + (to[1] - from[1]) * i / 10;
            ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(time, time + i * 15, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(time, time + 160, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    /** A finger held on the middle of a view (TEXT or #id, then :SECONDS, 2 by default) while the app runs. */
    private void hold(String arg) throws Exception {
        Matcher timed = Pattern.compile("(.*):([\\d.]+)").matcher(arg);
        View view = find(timed.matches() ? timed.group(1) : arg);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        touchMode(true);
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        settleFor(timed.matches() ? Double.parseDouble(timed.group(2)) : 2);
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A remote's or keyboard's key, to the focused window; unhandled arrows move the focus. */
    private void key(String name) {
        String upper = name.toUpperCase();
        int code = name.matches("\\d") ? KeyEvent.KEYCODE_0 + Integer.parseInt(name)
                : upper.equals("OK") ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.keyCodeFromString(upper);
        if (code == KeyEvent.KEYCODE_UNKNOWN) code = KeyEvent.keyCodeFromString("DPAD_" + upper);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new StepRefused("unknown key " + name);
        touchMode(false);
        View root = focusedWindow();
        long time = SystemClock.uptimeMillis();
        boolean handled = leftTouchMode(root, remote(time, time, KeyEvent.ACTION_DOWN, code))
                || root.dispatchKeyEvent(remote(time, time, KeyEvent.ACTION_DOWN, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (!handled && direction != 0) {
            View focused = root.findFocus();
            View next = focused != null ? focused.focusSearch(direction) : null;
            if (next != null) {
                next.requestFocus(direction);
            } else if (focused == null) {
                root.requestFocus(direction);
            }
        }
        root.dispatchKeyEvent(remote(time, time + 50, KeyEvent.ACTION_UP, code));
    }

    /** Keys come from a remote control with a D-pad. */
    private static KeyEvent remote(long down, long at, int action, int code) {
        return new KeyEvent(down, at, action, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD);
    }

    /** A touch puts the device in touch mode, a key takes it out, for every window. */
    private void touchMode(boolean touch) {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(touch);
        for (View root : windows()) root.getViewRootImpl().touchModeChanged(touch);
    }

    /**
     * A device's window leaves touch mode as a key arrives, before the key reaches its views (the
     * message that touchMode posts comes later); a navigation key that only gave a view the focus
     * is used up by that, and its views get only its release.
     */
    private static boolean leftTouchMode(View root, KeyEvent key) {
        boolean focused = ReflectionHelpers.callInstanceMethod(root.getViewRootImpl(), "ensureTouchModeLocally",
                ClassParameter.from(boolean.class, false));
        return focused && (boolean) ReflectionHelpers.callStaticMethod(root.getViewRootImpl().getClass(),
                "isNavigationKey", ClassParameter.from(KeyEvent.class, key));
    }

    private View focusedWindow() {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) roots.get(i).getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return roots.get(i);
        }
        throw new StepRefused("no window takes keys");
    }

    /** Text typed into the focused field, as the keyboard commits it. */
    private void type(String text) {
        View focused = focusedWindow().findFocus();
        InputConnection input = focused == null ? null : focused.onCreateInputConnection(new EditorInfo());
        if (input == null) throw new StepRefused("no text field has the focus");
        input.commitText(text, 1);
    }

    private com.sun.net.httpserver.HttpServer files;
    private final Map<String, File> served = new HashMap<>();

    /**
     * In typed text, {file:PATH} stands for an http address on this machine at which the start
     * serves the local file PATH (relative to the checkout), as a web server on the device's network
     * would serve a person's own file; it is read afresh at each request.
     */
    private String served(String text) throws Exception {
        Matcher file = Pattern.compile("\\{file:([^}]+)\\}").matcher(text);
        StringBuffer typed = new StringBuffer();
        while (file.find()) {
            if (files == null) {
                files = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                files.createContext("/", exchange -> {
                    File local = served.get(exchange.getRequestURI().getPath());
                    boolean found = local != null && local.isFile();
                    byte[] body = found ? java.nio.file.Files.readAllBytes(local.toPath()) : new byte[0];
                    exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                });
                files.start();
            }
            File local = new File(file.group(1)).getAbsoluteFile();
            String path = "/" + served.size() + "/" + local.getName();
            served.put(path, local);
            String url = "http://" + files.getAddress().getHostString() + ":" + files.getAddress().getPort() + path;
            System.out.println("serves " + local + " at " + url);
            file.appendReplacement(typed, Matcher.quoteReplacement(url));
        }
        return file.appendTail(typed).toString();
    }

    /** An item of the drawer, the toolbar or the options menu, picked by its title. */
    private void menu(String title) {
        List<Menu> menus = new ArrayList<>();
        for (View root : windows()) collectMenus(root, menus);
        Activity activity = top();
        if (activity != null && shadowOf(activity).getOptionsMenu() != null) {
            menus.add(shadowOf(activity).getOptionsMenu());
        }
        for (Menu menu : menus) {
            MenuItem item = findItem(menu, title);
            if (item != null) {
                menu.performIdentifierAction(item.getItemId(), 0);
                openSubMenu(item);
                return;
            }
        }
        throw new StepRefused("no menu item " + title);
    }

    private static void collectMenus(View view, List<Menu> menus) {
        try {
            Object menu = view.getClass().getMethod("getMenu").invoke(view);
            if (menu instanceof Menu) menus.add((Menu) menu);
        } catch (ReflectiveOperationException ignored) {
        }
        collectPopupMenu(view, menus);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectMenus(group.getChildAt(i), menus);
        }
    }

    /**
     * An overflow item with a submenu (the share item's apps): on a device the overflow's own popup
     * then lists the submenu below the bar, which performing the item from here leaves undone.
     */
    private void openSubMenu(MenuItem item) {
        if (!item.hasSubMenu() || !item.getSubMenu().hasVisibleItems()) return;
        for (View root : windows()) {
            if (((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) return;
        }
        View bar = toolbar(top().getWindow().getDecorView());
        if (bar == null) return;
        new android.support.v7.view.menu.MenuPopupHelper(top(), (android.support.v7.view.menu.MenuBuilder) item.getSubMenu(), bar).show();
    }

    private static View toolbar(View view) {
        if (view instanceof android.support.v7.widget.Toolbar) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View bar = toolbar(group.getChildAt(i));
            if (bar != null) return bar;
        }
        return null;
    }

    /** The items of an open submenu's popup list (a share item's apps), as a person sees them listed. */
    private static void collectPopupMenu(View view, List<Menu> menus) {
        Object adapter = view instanceof AdapterView ? ((AdapterView<?>) view).getAdapter() : null;
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter == null) return;
        try {
            Object menu = adapter.getClass().getMethod("getAdapterMenu").invoke(adapter);
            if (menu instanceof Menu) menus.add((Menu) menu);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static MenuItem findItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue; // a person sees no hidden item
            if (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(title)) return item;
            if (title.equals("#" + item.getItemId())) return item; // an item without a title, by its id
            MenuItem inner = item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    // ---- the browser behind the WebViews: pages come from the server

    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Loads the pages the app asked its WebViews for. */
    private boolean browse() {
        boolean changed = false;
        for (View root : windows()) {
            for (WebView view : webViews(root, new ArrayList<>())) {
                String url = shadowOf(view).getLastLoadedUrl();
                if (url != null && !url.equals(loadedUrls.get(view))) {
                    loadedUrls.put(view, url);
                    navigate(view, url);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) webViews(group.getChildAt(i), found);
        }
        return found;
    }

    /** Follows a link of the page shown, by its text. */
    private void link(String text) throws Exception {
        for (View root : windows()) {
            for (WebView view : webViews(root, new ArrayList<>())) {
                String page = pages.get(view);
                Matcher links = LINK.matcher(page == null ? "" : page);
                while (links.find()) {
                    if (plain(links.group(2)).toLowerCase().contains(text.toLowerCase())
                            && links.group(1).startsWith("javascript:")) {
                        runScript(view, links.group(1));
                        return;
                    }
                    if (plain(links.group(2)).toLowerCase().contains(text.toLowerCase())) {
                        String url = URI.create(pageUrls.get(view)).resolve(links.group(1).replace("&amp;", "&")).toString();
                        if (!view.getWebViewClient().shouldOverrideUrlLoading(view, url)) {
                            shadowOf(view).pushEntryToHistory(url);
                            navigate(view, url);
                        }
                        return;
                    }
                }
            }
        }
        throw new StepRefused("no page shows a link " + text);
    }

    /** Fetches a page as a browser does; a redirect goes to the app's WebViewClient first. */
    private void navigate(WebView view, String url) {
        if (url.startsWith("about:")) {
            blank(view, url);
            return;
        }
        try {
            for (int hops = 0; hops < 10; hops++) {
                view.getWebViewClient().onPageStarted(view, url, null);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", view.getSettings().getUserAgentString());
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code / 100 == 3 && location != null) {
                    url = URI.create(url).resolve(location).toString();
                    if (view.getWebViewClient().shouldOverrideUrlLoading(view, url)) return;
                    continue;
                }
                if (code >= 400) System.out.println("web page " + url + ": HTTP " + code);
                InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (body != null) body.transferTo(bytes);
                String page = bytes.toString("UTF-8");
                pages.put(view, page);
                pageUrls.put(view, url);
                if (view.getWebChromeClient() != null) view.getWebChromeClient().onReceivedTitle(view, title(page));
                view.getWebViewClient().onPageFinished(view, url);
                return;
            }
        } catch (java.io.IOException e) {
            System.out.println("web page " + url + ": " + e);
            view.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
    }

    /** A browser shows about:blank without fetching anything. */
    private void blank(WebView view, String url) {
        view.getWebViewClient().onPageStarted(view, url, null);
        pages.put(view, "");
        pageUrls.put(view, url);
        view.getWebViewClient().onPageFinished(view, url);
    }

    private static final Pattern CALL = Pattern.compile("javascript:\\s*(\\w+)\\.(\\w+)\\((.*)\\);?");
    private static final Pattern ARGUMENT = Pattern.compile("'([^']*)'|\"([^\"]*)\"|([^,\\s]+)");

    /**
     * A browser runs a javascript: link; here it may call a method of an object that the app added to
     * the WebView, on the browser's own thread, with the link's arguments as JavaScript hands them on.
     */
    private void runScript(WebView view, String script) throws Exception {
        Matcher call = CALL.matcher(URLDecoder.decode(script, "UTF-8"));
        if (!call.matches()) throw new StepRefused("the start runs only calls of the app's JavaScript objects: " + script);
        Object target = shadowOf(view).getJavascriptInterface(call.group(1));
        if (target == null) throw new StepRefused("the page has no JavaScript object " + call.group(1));
        List<String> args = new ArrayList<>();
        for (Matcher arg = ARGUMENT.matcher(call.group(3)); arg.find(); ) {
            args.add(arg.group(1) != null ? arg.group(1) : arg.group(2) != null ? arg.group(2) : arg.group(3));
        }
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(call.group(2)) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) values[i] = scriptValue(method.getParameterTypes()[i], args.get(i));
                System.out.println("page calls " + call.group(1) + "." + call.group(2) + args);
                Thread bridge = new Thread(() -> {
                    try {
                        method.invoke(target, values);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }, "JavaBridge");
                bridge.start();
                bridge.join();
                return;
            }
        }
        throw new StepRefused("the JavaScript object " + call.group(1) + " has no method " + call.group(2) + " for " + args);
    }

    /** A JavaScript value as the bridge hands it to a Java parameter: a number that is no number is 0. */
    private static Object scriptValue(Class<?> type, String text) {
        if (type == String.class) return text;
        double number;
        try {
            number = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            number = 0;
        }
        if (type == int.class) return (int) number;
        if (type == long.class) return (long) number;
        if (type == boolean.class) return Boolean.parseBoolean(text);
        return number;
    }

    private static String title(String page) {
        Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
        return title.find() ? plain(title.group(1)) : "";
    }

    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
    }

    // ---- other apps on the device

    /** Apps that the first steps install are on the device before the app starts, as on a box that came with them. */
    private void installFirst(Context system) {
        String steps = System.getProperty("steps", "");
        while (steps.startsWith("install:")) {
            int end = steps.indexOf('\n');
            String step = end < 0 ? steps : steps.substring(0, end);
            System.out.println("> " + step);
            install(system, step.substring("install:".length()));
            steps = end < 0 ? "" : steps.substring(end + 1);
        }
        System.setProperty("steps", steps);
    }

    /**
     * Installs another app by its package name. The TV launcher ru.cn.launcher comes with its stand-in
     * (stubs/ru/cn/launcher), set up from the words after the name: password=, kids_mode=0|1,
     * allow_by_limits=0|1, birth_year=.
     */
    private void install(Context context, String spec) {
        String[] words = spec.trim().split("\\s+");
        PackageInfo info = new PackageInfo();
        info.packageName = words[0];
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = words[0];
        shadowOf(context.getPackageManager()).installPackage(info);
        System.out.println("installed: " + words[0]);
        if (words[0].equals("com.ntk.peersremoteservice")) {
            // the remote service app hears the app's answers and events
            IntentFilter answers = new IntentFilter("com.dorvolio.RESULT");
            answers.addAction("com.dorvolio.EVENT");
            try {
                answers.addDataType("application/dorvolio.peerstv");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    System.out.println("remote service gets: " + describe(intent));
                    // the remote service answers a dialog by the id the app announced it with
                    if (intent.hasExtra("dialogId")) heardDialogId = intent.getLongExtra("dialogId", 0);
                }
            }, answers, Context.RECEIVER_EXPORTED);
        }
        if (!words[0].equals(KidsModeProvider.AUTHORITY)) return;
        Map<String, String> given = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            given.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        KidsModeProvider provider = new KidsModeProvider(given.getOrDefault("password", "0000"),
                "1".equals(given.get("kids_mode")), !"0".equals(given.get("allow_by_limits")),
                Integer.parseInt(given.getOrDefault("birth_year", "2010")));
        ProviderInfo where = new ProviderInfo();
        where.authority = KidsModeProvider.AUTHORITY;
        where.packageName = KidsModeProvider.AUTHORITY;
        provider.attachInfo(context, where);
        ShadowContentResolver.registerProviderInternal(KidsModeProvider.AUTHORITY, provider);
        context.registerReceiver(new ReminderReceiver(), new IntentFilter(ReminderReceiver.ACTION), Context.RECEIVER_EXPORTED);
    }

    /** The device's mail app, which takes plain-text shares (tests install it too). */
    public static void installMail(Context context) {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "org.example.mail";
        mail.nonLocalizedLabel = "Mail";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
    }

    /** An intent that another app receives, with its extras. */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() == null ? "" : intent.getAction());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
            text.append(' ').append(key).append('=').append(extras.get(key));
        }
        return text.toString();
    }

    /** The person leaves the app, closing each of its screens, and the launcher starts it again. */
    private void restart() throws Exception {
        for (ActivityController<? extends Activity> controller : stack) controller.get().finish();
        follow();
        launch(new Intent(launchIntent));
    }

    /**
     * The device joins another network, a Wi-Fi one by its name or `ethernet`, and sends the
     * connectivity change broadcast; the start prints the app's data that changed.
     */
    private void network(String name) {
        boolean wired = name.equals("ethernet");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, wired ? ConnectivityManager.TYPE_ETHERNET : ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED));
        if (!wired) {
            WifiInfo wifi = WifiInfo.class.cast(ReflectionHelpers.callConstructor(WifiInfo.class));
            shadowOf(wifi).setSSID(name);
            shadowOf(wifi).setBSSID(String.format("02:00:00:00:00:%02x", name.hashCode() & 0xff));
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        }
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        int before = resolver.getNotifiedUris().size();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowContentResolver.NotifiedUri changed : resolver.getNotifiedUris().subList(before, resolver.getNotifiedUris().size())) {
            System.out.println("  app's data changed: " + changed.uri);
        }
    }
}
