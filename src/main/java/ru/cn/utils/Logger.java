/*
 * Routes all log calls into the Crashlytics log instead of logcat, and records throwables as
 * non-fatal exceptions through logException.
 */
package ru.cn.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class Logger {

    public static void d(String tag, String message) {
        println(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        println(Log.INFO, tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        // The stack trace goes in as its own entry before the message; "" + turns a null message
        // into the text "null".
        println(Log.ERROR, tag, Log.getStackTraceString(throwable));

        println(Log.ERROR, tag, "" + message);
    }

    public static void logException(Throwable ex) {
        Crashlytics.logException(ex);
    }

    private static void println(int priority, String tag, String message) {
        Crashlytics.log(priority, tag, message);
    }
}
