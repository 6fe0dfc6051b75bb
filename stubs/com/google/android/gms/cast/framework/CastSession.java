// Plain stand-in for the Google Cast framework (not served): no cast device is ever found.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;

/**
 * Never created: the stand-in finds no cast device.
 */
public abstract class CastSession extends Session {
    public abstract RemoteMediaClient getRemoteMediaClient();

    public abstract void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks)
            throws IOException;

    public abstract void removeMessageReceivedCallbacks(String namespace) throws IOException;

    public abstract void addCastListener(Cast.Listener listener);

    public abstract void removeCastListener(Cast.Listener listener);

    public abstract CastDevice getCastDevice();
}
