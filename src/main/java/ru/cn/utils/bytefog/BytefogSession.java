/*
 * Obtains a local HLS playlist URI for a magnet URI from the Bytefog service. The constructor
 * initializes the library once per process through a static flag. It then installs a
 * BytefogWrapper as the instance's single listener, so a newer session takes over an older one's
 * events. start converts the URI at once if the service is ready, or starts the service and waits
 * for the ready event. stop swaps in a listener that ignores events and cancels all requests.
 */
package ru.cn.utils.bytefog;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import ru.cn.utils.Utils;
import ru.dorvolio.bytefog.service.Bytefog;
import ru.dorvolio.bytefog.service.BytefogConfig;
import ru.dorvolio.bytefog.service.InstanceListener;

public class BytefogSession {

    /**
     * Static, so the uid passed with the first session's context is used for the whole process.
     */
    private static boolean initialized = false;

    private BytefogWrapper bytefogWrapper;

    /**
     * Returns false on service-down and ignores the other events; stop installs it so a stopped
     * session's listeners hear nothing more.
     */
    private final InstanceListener noRestartListener = new InstanceListener() {
        @Override
        public boolean onBytefogServiceDown() {
            return false;
        }

        @Override
        public void onBytefogServiceReady() {

        }

        @Override
        public void onStreamError(int streamId) {

        }
    };

    public BytefogSession(Context context, Uri magnetUri) {
        if(!initialized) {
            BytefogConfig config = new BytefogConfig();
            config.setUid(Utils.getUUID(context));
            Bytefog.initialize(context.getApplicationContext(), config);
            initialized = true;
        }

        bytefogWrapper = new BytefogWrapper(magnetUri);
        Bytefog.instance().setListener(bytefogWrapper);
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        bytefogWrapper.setOnErrorListener(onErrorListener);
    }

    public void start(OnReadyListener onReadyListener) {
        bytefogWrapper.waitReady(onReadyListener);
    }

    public void stop() {
        // The listener is swapped before cancelling, so any events raised during cancellation
        // reach the no-op listener.
        Bytefog.instance().setListener(noRestartListener);
        Bytefog.instance().cancelAllRequests();
    }

    private static final class BytefogWrapper implements InstanceListener {
        private OnErrorListener errorListener;
        private OnReadyListener readyListener;
        /**
         * Created on the constructing thread's looper, which must exist; only stream errors are
         * posted here, while ready and down callbacks run on whatever thread Bytefog calls them
         * from.
         */
        private final Handler eventHandler = new Handler();
        private Uri magnetUri;

        public BytefogWrapper(Uri magnetUri) {
            this.magnetUri = magnetUri;
        }

        private String getLocalUri() {
            String localUri = Bytefog
                    .instance()
                    .convertBytefogMagnetToHlsPlaylistUri(magnetUri.toString());

            // A failed conversion is reported as -18002 and yields null, which makes both callers
            // skip onReady.
            if (localUri == null && errorListener != null) {
                errorListener.onError(-18002);
            }

            return localUri;
        }

        @Override
        public boolean onBytefogServiceDown() {
            if (errorListener != null) errorListener.onError(-18001);
            return false;
        }

        @Override
        public void onBytefogServiceReady() {
            if (readyListener != null) {
                String localUri = getLocalUri();

                if (localUri != null) {
                    readyListener.onReady(localUri);
                    // Cleared only after a successful delivery; if conversion failed it stays set,
                    // so a later ready event tries again.
                    readyListener = null;
                }
            }
        }

        @Override
        public void onStreamError(final int streamId) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        // Example: stream id 5 is reported as -18005.
                        errorListener.onError(-18000 - streamId);
                    }
                }
            });
        }

        void setOnErrorListener(OnErrorListener errorListener) {
            this.errorListener = errorListener;
        }

        /**
         * If the service is already ready, the listener is answered synchronously and never
         * stored; otherwise it is kept for onBytefogServiceReady and the service is started.
         */
        void waitReady(OnReadyListener readyListener) {
            if (Bytefog.instance().isReady()) {
                String localUri = getLocalUri();

                if (localUri != null) readyListener.onReady(localUri);
            } else {
                this.readyListener = readyListener;
                Bytefog.instance().start();
            }
        }
     }

    public interface OnErrorListener {
        void onError(int errno);
    }

    public interface OnReadyListener {
        void onReady(String uri);
    }
}
