// Stand-in for Google Play services' com.google.android.gms.cast.framework.SessionManager (served by
// no registry here): runs the Cast session of the selected route (CastContext starts and ends it as
// the stand-in MediaRouter selects and unselects routes) and tells the listeners of it.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {

    private static final class Registration {
        final SessionManagerListener<? extends Session> listener;
        final Class<? extends Session> sessionClass;

        Registration(SessionManagerListener<? extends Session> listener, Class<? extends Session> sessionClass) {
            this.listener = listener;
            this.sessionClass = sessionClass;
        }
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private volatile CastSession currentSession;
    private int sessionCount;

    SessionManager() {
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** A listener already added for the class is not added twice. */
    public synchronized <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        for (Registration r : registrations)
            if (r.listener == listener && r.sessionClass == sessionClass)
                return;
        registrations.add(new Registration(listener, sessionClass));
    }

    public synchronized <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        for (Registration r : registrations)
            if (r.listener == listener && r.sessionClass == sessionClass)
                registrations.remove(r);
    }

    /**
     * Never calls onSessionStartFailed or the resuming and suspended callbacks; listeners are told
     * on the calling thread, not the main thread as in Play services.
     */
    void startSession(CastDevice device) {
        endSession();
        CastSession session;
        synchronized (this) {
            session = new CastSession(device.getDeviceId() + "#" + (++sessionCount), device);
        }
        for (SessionManagerListener<Session> listener : listenersFor(session))
            listener.onSessionStarting(session);
        session.setConnected(true);
        currentSession = session;
        for (SessionManagerListener<Session> listener : listenersFor(session))
            listener.onSessionStarted(session, session.getSessionId());
    }

    void endSession() {
        CastSession session = currentSession;
        if (session == null)
            return;
        for (SessionManagerListener<Session> listener : listenersFor(session))
            listener.onSessionEnding(session);
        currentSession = null;
        session.setConnected(false);
        // The error passed is always 0 here.
        for (SessionManagerListener<Session> listener : listenersFor(session))
            listener.onSessionEnded(session, 0);
    }

    @SuppressWarnings("unchecked")
    private List<SessionManagerListener<Session>> listenersFor(Session session) {
        List<SessionManagerListener<Session>> listeners = new ArrayList<>();
        for (Registration r : registrations)
            if (r.sessionClass.isInstance(session))
                listeners.add((SessionManagerListener<Session>) r.listener);
        return listeners;
    }
}
