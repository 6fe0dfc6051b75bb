// Plain stand-in for the Google Cast framework (not served): no cast device is ever found.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its listeners; with no cast device no session ever starts, so none is called.
 */
public class SessionManager {
    private final List<SessionManagerListener<?>> listeners = new ArrayList<>();

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add(listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener,
                                                                 Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return null;
    }
}
