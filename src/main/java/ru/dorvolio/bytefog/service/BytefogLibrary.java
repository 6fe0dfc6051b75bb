/*
 * Wraps a native library: the constructor loads it and creates a handler bound to the main looper,
 * and the private static callbacks, which the native side can invoke through JNI, pack their
 * arguments into Messages so the listener receives HLS errors and update results on the main
 * thread. All state lives in static fields shared by every instance, so each construction replaces
 * the listener and handler. The context field must be assigned before the native side asks for
 * serialized network interface info.
 */
package ru.dorvolio.bytefog.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class BytefogLibrary
{
    private static final String TAG = "BytefogLibrary";
    private static final String LIBRARY_NAME = "bytefog-node-service";
    private static final int HANDLE_MESSAGE_HLS_ERROR = 1;
    private static final int HANDLE_MESSAGE_UPDATE_RESULT = 2;

    /**
     * Read only by getNetworkInterfaceInfoSerialized and never assigned in this class, so a caller
     * must set it before that callback runs.
     */
    public static Context context;
    public static BytefogLibraryListener listener;
    /**
     * Created by the constructor, so a callback arriving before any instance exists would have no
     * handler to post to.
     */
    public static EventHandler handler;

    /**
     * Loads the native library and sets up the main-thread event handler
     */
    public BytefogLibrary(BytefogLibraryListener onHlsErrorListener)
    {
        listener = onHlsErrorListener;
        // Runs before the handler exists; if the library cannot be found the error propagates and
        // handler stays unassigned.
        System.loadLibrary(LIBRARY_NAME);
        // Binding to the main looper makes handleMessage run on the UI thread whichever thread the
        // native callback arrives on.
        handler = new EventHandler(Looper.getMainLooper());

        Log.d(TAG, "Library lib" + LIBRARY_NAME + ".so is successfully loaded");
    }

    /**
     * Builds the little-endian buffer from NetworkUtils describing the currently connected IPv4
     * interfaces.
     */
    private static byte[] getNetworkInterfaceInfoSerialized()
    {
        NetworkInterfaceInfo networkInterfaceInfo[] = NetworkUtils.getNetworkInterfaceInfo(context);
        return NetworkUtils.getNetworkInterfaceInfoSerialized(networkInterfaceInfo);
    }

    private static void hlsErrorCallback(int error)
    {
        Message msg = Message.obtain();
        msg.what = BytefogLibrary.HANDLE_MESSAGE_HLS_ERROR;
        msg.arg1 = error;
        handler.sendMessage(msg);
    }

    private static void updateResultCallback(int updateStatusNum, String availableVersion, String downloadUrl, String changelog)
    {
        Message msg = Message.obtain();
        msg.what = BytefogLibrary.HANDLE_MESSAGE_UPDATE_RESULT;

        UpdateInfo updateInfo = new UpdateInfo();
        // Unrecognised numbers collapse to Unknown; for example, 7 becomes Unknown.
        updateInfo.setStatus(UpdateStatus.fromInteger(updateStatusNum));
        updateInfo.setAvailableVersion(availableVersion);
        updateInfo.setDownloadUrl(downloadUrl);
        updateInfo.setChangelog(changelog);

        // The UpdateInfo is built on the calling thread and handed over through obj; handleMessage
        // casts it back.
        msg.obj = updateInfo;

        handler.sendMessage(msg);
    }

    native void cancelAllRequests();
    native String convertBytefogMagnetToHlsPlaylistUri(String magnetUri);
    native String getApiVersion();
    native void notifyNetworkChanged();
    native boolean start(String workDir[]);
    native boolean started();
    native void stop();

    /**
     * Calls trollBreakpad five seconds after calling this method
     */
    public void scheduleFail()
    {
        handler.postDelayed(new Runnable() {
            public void run() {
                trollBreakpad();
            }
        }, 5000);
    }

    native void trollBreakpad();

    private class EventHandler extends Handler
    {
        public EventHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case BytefogLibrary.HANDLE_MESSAGE_UPDATE_RESULT:
                    UpdateInfo updateInfo = (UpdateInfo)msg.obj;

                    // With no listener registered the message is simply dropped.
                    if (listener != null)
                        listener.onUpdateResult(updateInfo);
                    break;

                case BytefogLibrary.HANDLE_MESSAGE_HLS_ERROR:
                    if (listener != null)
                        listener.hlsErrorCallback(msg.arg1);
                    break;
            }
        }
    }
}
