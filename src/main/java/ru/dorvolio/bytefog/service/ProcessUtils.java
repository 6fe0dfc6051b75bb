package ru.dorvolio.bytefog.service;

import android.app.ActivityManager;
import android.content.Context;

public class ProcessUtils {
    /**
     * @param context current context
     * @return whether the current process is the main application process (its name has no ':' suffix)
     */
    public static boolean isInMainProcess(Context context) {
        return !myProcessName(context).contains(":");
    }

    /**
     * Falls back to the package name, which is the main process name, when no running process
     * matches this pid.
     */
    public static String myProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = context.getPackageName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (pid == processInfo.pid) {
                processName = processInfo.processName;
                break;
            }
        }
        return processName;
    }
}
