/*
 * Routes app analytics to several SDKs through static methods. initialize must run first: it
 * always sets up Yandex Metrica and Crashlytics. Only when tracking is enabled does it also start
 * TrackingApi, Facebook, Flurry, the AmberData login tracker and a Samsung Smart View device
 * search. The event methods send named events to Flurry. Location, interface-change and Smart View
 * discoveries go through TrackingApi's error report with ';'-joined key=value details.
 */
package ru.cn.statistics;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.samsung.multiscreen.BLESearchProvider;
import com.samsung.multiscreen.Device;
import com.samsung.multiscreen.MDNSSearchProvider;
import com.samsung.multiscreen.MSFDSearchProvider;
import com.samsung.multiscreen.Result;
import com.samsung.multiscreen.Search;
import com.samsung.multiscreen.Service;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

import ru.cn.api.authorization.Authorization;
import ru.cn.utils.Logger;
import ru.cn.utils.Utils;
import ru.cn.utils.http.HttpClient;

public class AnalyticsManager {
    /**
     * Created only by initialize with tracking enabled; stays null otherwise.
     */
    private static AmberDataTracker amberDataTracker;

    /*
        Покупка подписки на платежное средство, выбранное пользователем.
        status (значения через комму):
        cancel - отмена
        error - ошибка
        success - успешно
     */
    public static void buy_subscribe(String productId, int code) {
        String status;
        // Code 0 maps to success and -1005 to cancel, any other code to error; e.g. code 7 logs
        // status=error.
        if (code == 0) {
            status = "success";
        }
        else if (code == -1005) {
            status = "cancel";
        }
        else {
            status = "error";
        }

        Map<String, String> params = new HashMap<>();
        params.put("status", status);
        if (productId != null) {
            params.put("product_id", productId);
        }

        FlurryAgent.logEvent("buy_subscribe", params);
    }

    public static void cancel_subscribe_adv() {
        FlurryAgent.logEvent("cancel_subscribe_adv");
    }

    public static void initialize(Application application, boolean trackingEnabled) {
        // Crash reporting is turned off in Yandex Metrica; Crashlytics is set up below.
        YandexMetrica.activate(application, YandexMetricaConfig.newConfigBuilder("YANDEX_METRICA_API_KEY").setReportCrashesEnabled(false).build());
        YandexMetrica.enableActivityAutoTracking(application);

        LinkageError crashlyticNdkException = null;
        Kit[] kits;
        // Creating CrashlyticsNdk can throw LinkageError when native support cannot load; Fabric
        // then starts with Crashlytics alone, and the error is kept and logged only after
        // Fabric.with and the user id are set.
        try {
            CrashlyticsNdk crashlyticsNdk = new CrashlyticsNdk();
            kits = new Kit[]{new Crashlytics(), crashlyticsNdk};
        } catch (LinkageError le) {
            kits = new Kit[]{new Crashlytics()};
            crashlyticNdkException = le;
        }
        Fabric.with(application, kits);

        // Crashlytics and Flurry both get the same device UUID as user id.
        Crashlytics.setUserIdentifier(Utils.getUUID(application));

        if (crashlyticNdkException != null) {
            Logger.logException(crashlyticNdkException);
        }

        // With tracking off, initialize stops here: the AmberData tracker stays null and no Smart
        // View search starts.
        if (!trackingEnabled) {
            return;
        }

        TrackingApi.init(application);

        // A Facebook setup failure is logged and does not stop the remaining setup.
        try {
            FacebookSdk.sdkInitialize(application);
            AppEventsLogger.activateApp(application);
        } catch (FacebookException e) {
            Log.e("Analytics", "unable to initialize Facebook SDK", e);
        }

        // Flurry options and user id are set before FlurryAgent.init; uncaught exceptions are not
        // captured by Flurry.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setUserId(Utils.getUUID(application));
        FlurryAgent.init(application, "FLURRY_API_KEY");

        amberDataTracker = new AmberDataTracker(application, Authorization.clientId());

        trackSamsungMultiscreen(application);
    }

    /// Покупка подписки в случае, если на устройстве нет Google Play
    public static void lk_no_googlePlay() {
        FlurryAgent.logEvent("subscription/no_google_play");
    }

    /**
     * The given type string itself becomes the event name.
     */
    public static void no_archive_telecast_clicked(String type) {
        FlurryAgent.logEvent(type);
    }

    /***
     * Пользователь свернул приложение во время плеера
     */
    public static void player_minimize() {
        FlurryAgent.logEvent("player/minimize");
    }

    public static void recommend_next(String value) {
        Map<String, String> params = new HashMap<>();
        params.put("action", value);

        FlurryAgent.logEvent("recommend_next", params);
    }

    /**
     * Reports a device only when its DUID differs from the last one saved, so finding the same TV
     * again sends nothing; a device without a DUID is ignored. Only one DUID is stored, so
     * alternating between two TVs reports every switch. Details look like duid=X;model=Y, without
     * the model part when it is null.
     */
    private static void registerSamsungDevice(Context context, Device device) {
        SharedPreferences preferences = context.getSharedPreferences("SamsungMultiscreen", Context.MODE_PRIVATE);
        String savedDUID = preferences.getString("duid", null);

        if (savedDUID == null || !savedDUID.equals(device.getDuid())) {
            if (device.getDuid() != null) {
                String details = "duid=" + device.getDuid();

                if (device.getModel() != null) {
                    details += ";model=" + device.getModel();
                }

                TrackingApi.Helper.error(context, TrackingApi.ErrorCode.UNKNOWN_ERROR, "SmartViewDeviceFound", 0, details);

                preferences.edit().putString("duid", device.getDuid()).apply();
            }
        }
    }

    public static void start_search() {
        FlurryAgent.logEvent("start_search");
    }

    public static void subscribe_adv(String place) {
        Map<String, String> params = new HashMap<>();
        params.put("click_from", place);

        FlurryAgent.logEvent("subscribe_adv", params);
    }

    public static void trackGeoLocation(Context context) {
        // Either fine or coarse permission suffices; only the network provider's last known fix is
        // read, with no new location request, so nothing is sent when no cached fix exists.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if(location != null){
                StringBuilder details = new StringBuilder();

                // Details come out as e.g. source=android_network;lat=1.5;lon=2.5;precise=30.0,
                // where precise is the fix accuracy in metres.
                details.append("source=").append("android_network");
                details.append(";lat=").append(String.valueOf(location.getLatitude()));
                details.append(";lon=").append(String.valueOf(location.getLongitude()));
                details.append(";precise=").append(String.valueOf(location.getAccuracy()));

                TrackingApi.Helper.error(context, TrackingApi.ErrorCode.UNKNOWN_ERROR, "GeoLocation", 0, details.toString());
            }
        }
    }

    public static void trackInterfaceChange(Context context) {
        String details = "device=" + Build.DEVICE;
        details += ";manufacturer=" + Build.MANUFACTURER;
        details += ";board=" + Build.BOARD;
        details += ";brand=" + Build.BRAND;

        TrackingApi.Helper.error(context, TrackingApi.ErrorCode.UNKNOWN_ERROR, "UserInterfaceChange", 0, details);
    }

    /**
     * Requires that initialize ran with tracking enabled, since amberDataTracker is null
     * otherwise; the user id is sent as its decimal string.
     */
    public static void trackLogin(Context context, String ipv4, long userId) {
        String ua = HttpClient.defaultUserAgent();
        String androidId = Utils.getAndroidId(context);
        String gadvertisingId = Utils.getGadId(context);
        String account = String.valueOf(userId);
        amberDataTracker.trackLogin(account, androidId, gadvertisingId, ipv4, ua);
    }

    /**
     * Each found service is asked for its device info asynchronously; errors are ignored and
     * successes go to registerSamsungDevice.
     */
    private static void trackSamsungMultiscreen(final Context context) {
        final Search search = Service.search(context);
        search.setOnServiceFoundListener(new Search.OnServiceFoundListener() {
            @Override
            public void onFound(Service service) {
                service.getDeviceInfo(new Result<Device>() {

                    @Override
                    public void onError(com.samsung.multiscreen.Error error) {
                    }

                    @Override
                    public void onSuccess(Device device) {
                        registerSamsungDevice(context, device);
                    }
                });
            }
        });

        search.addProvider(MDNSSearchProvider.create(context));
        search.addProvider(MSFDSearchProvider.create(context));
        // mDNS and MSFD providers are always added; BLE is added from API 18 on, and only if
        // creating its provider does not throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                search.addProvider(BLESearchProvider.create(context));
            }
            catch(Exception e) {
                Log.i("SMF", "BLE not supported");
            }
        }

        // Nothing here keeps a reference to the search or stops it.
        search.start();
    }

    public static void use_search() {
        FlurryAgent.logEvent("use_search");
    }

    public static void view_search(String place) {
        Map<String, String> params = new HashMap<>();
        params.put("click_from", place);

        FlurryAgent.logEvent("view_search", params);
    }
}
