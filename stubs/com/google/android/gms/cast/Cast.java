// Plain stand-in for the Google Cast framework (not served): no cast device is ever found.
package com.google.android.gms.cast;

public final class Cast {
    private Cast() {
    }

    public static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
