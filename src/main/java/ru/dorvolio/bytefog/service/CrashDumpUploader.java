package ru.dorvolio.bytefog.service;

import android.util.Log;

import java.io.File;

/**
 * Looks for the crash dumps that the native service leaves under the app's data folder and
 * reports them with the client's uid. No upload address is known to the app, so the dumps are
 * only logged and kept.
 */
class CrashDumpUploader implements Runnable {

    private static final String TAG = "CrashDumpUploader";

    private final String uid;
    private final String dataDir;

    CrashDumpUploader(String uid, String dataDir) {
        this.uid = uid;
        this.dataDir = dataDir;
    }

    @Override
    public void run() {
        File[] files = dataDir == null ? null : new File(dataDir).listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.getName().endsWith(".dmp")) {
                Log.w(TAG, "Crash dump " + file.getName() + " (" + file.length() + " bytes), uid " + uid);
            }
        }
    }
}
