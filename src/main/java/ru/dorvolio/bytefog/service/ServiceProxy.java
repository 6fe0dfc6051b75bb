/*
 * Binds to BytefogService, keeps the remote interface while connected and binds again after a
 * disconnect unless the listener declines. Construction starts a crash dump upload and the first
 * bind. isStarting blocks duplicate binds until the connection callback arrives. Service callbacks
 * go to the single InstanceListener.
 */
package ru.dorvolio.bytefog.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Ведет всю работу с {@link BytefogService}, включая запуск сервиса и (пере)установку соединения с ней
 *
 * @see BytefogService
 */
class ServiceProxy implements Instance {

    private static final String TAG = "ServiceProxy";

    private Context context;
    private BytefogConfig bytefogConfig;

    private IService mService;
    private InstanceListener listener;

    private boolean isStarting;

    /**
     * Single worker thread, so crash dump uploads run one at a time off the caller's thread.
     */
    private Executor crashDumpUpdloadExecutor = new ScheduledThreadPoolExecutor(1);

    /**
     * Built without a Looper argument, so it posts to the thread that created this proxy, which
     * must have a Looper.
     */
    private Handler handler = new Handler();
    private final Runnable restartServiceRunnable = new Runnable() {
        @Override
        public void run() {
            startService();
        }
    };

    public ServiceProxy(Context context, BytefogConfig bytefogConfig) {
        this.context = context;
        this.bytefogConfig = bytefogConfig;

        // Загрузка дампов упавших процессов
        scheduleCrashDumpsUpload();

        startService();
    }

    private void scheduleServiceRestart() {
        Log.i(TAG, "Scheduling bytefog service restart...");

        // Removing first keeps at most one restart pending when disconnects repeat.
        handler.removeCallbacks(restartServiceRunnable);
        handler.post(restartServiceRunnable);
    }

    @Override
    public void cancelAllRequests() {
        // Does nothing while disconnected; remote failures are dropped.
        if (isReady()) {
            try {
                mService.cancelAllRequests();
            } catch (RemoteException ignored) {
            }
        }
    }

    @Override
    public String convertBytefogMagnetToHlsPlaylistUri(String uri) {
        try {
            return mService.convertBytefogMagnetToHlsPlaylistUri(uri);
        } catch (RemoteException e) {
            Log.d(TAG, "Magnet conversion error", e);
            // A remote failure gives null, so callers must handle a missing uri.
            return null;
        }
    }

    @Override
    public boolean isReady() {
        return mService != null;
    }

    @Override
    public boolean isStarting() {
        return isStarting;
    }

    public void scheduleCrashDumpsUpload() {
        String dataDir = context.getApplicationInfo().dataDir;
        CrashDumpUploader uploader = new CrashDumpUploader(bytefogConfig.getUid(), dataDir);

        crashDumpUpdloadExecutor.execute(uploader);
    }

    @Override
    public void setListener(InstanceListener instanceListener) {
        this.listener = instanceListener;
    }

    @Override
    public void start() {
        startService();
    }

    public void startService() {
        // Binds only when neither connected nor already binding.
        if (!isReady() && !isStarting) {
            Intent intent = new Intent(context, BytefogService.class);
            intent.putExtra("EXTRA_UID", bytefogConfig.getUid());

            // isStarting takes the result of bindService, so a refused bind leaves it false and a
            // later start can try again.
            isStarting = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Bytefog service is connected [" + ProcessUtils.myProcessName(context) + "]");
            mService = IService.Stub.asInterface(service);
            // Connected now, so the binding flag is cleared and isReady holds instead.
            isStarting = false;
            try {
                // Registers the stub below so HLS errors reach the listener; a failure is only
                // logged and the service still counts as ready.
                mService.setListener(serviceListener);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException in BytefogService.setListener()", e);
            }

            if (listener != null) {
                listener.onBytefogServiceReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "Bytefog service is disconnected [" + ProcessUtils.myProcessName(context) + "]");

            // Clearing both flags lets the restart's startService pass its guard.
            mService = null;
            isStarting = false;

            // Загрузка дампов упавшего процесса сервиса
            scheduleCrashDumpsUpload();

            // Restart by default; when a listener is set, its return value decides.
            boolean doRestart = true;

            if (listener != null) {
                doRestart = listener.onBytefogServiceDown();
            }

            if (doRestart) {
                scheduleServiceRestart();
            }
        }
    };

    IServiceListener.Stub serviceListener = new IServiceListener.Stub() {
        @Override
        public void hlsErrorCallback(int errorCode) throws RemoteException {
            // Forwards the service's stream error code to the listener if one is set.
            if (listener != null) {
                listener.onStreamError(errorCode);
            }
        }

        @Override
        public void onUpdateResult(UpdateInfo updateInfo) throws RemoteException {
        }
    };

}
