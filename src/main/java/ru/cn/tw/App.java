/*
 * Application entry point that brings up shared services each time one of the app's processes
 * starts. It logs the version, initializes utilities, the HTTP client and configured restrictions,
 * and sets up purchases only in the main process. Analytics starts last, told whether this is the
 * main process. isMainProcess finds the current process name by matching its pid in the
 * running-process list.
 */
package ru.cn.tw;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import ru.cn.billing.PurchaseManager;
import ru.cn.statistics.AnalyticsManager;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;
import ru.cn.utils.http.HttpClient;

public final class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // A missing package entry only skips the log line; startup continues.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Log.i("PeersTVApp", "Application started, version " + versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        Utils.Init(this);
        HttpClient.initialize(this);

        Config.setupRestrictions(this);

        boolean isMainProcess = isMainProcess();
        if(isMainProcess) {
            PurchaseManager.Init(this);
        }

        AnalyticsManager.initialize(this, isMainProcess);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded when startup code runs.
        MultiDex.install(this);
    }

    private boolean isMainProcess(){
        int pid = android.os.Process.myPid();

        String processName = getPackageName(); // Если не найдем, считаем что главный.
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (pid == process.pid) {
                processName = process.processName;
                break;
            }
        }

        // Only a process named exactly like the package counts as main.
        return processName.equals(this.getPackageName());
    }
}
