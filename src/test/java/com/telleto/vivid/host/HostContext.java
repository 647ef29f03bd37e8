/*
 * Makes bindService and startService behave like the system does for the app's own services under
 * Robolectric. The first bind or start of a service class builds the real service through a
 * ServiceController, creates it, and stores the binder from its onBind call. Later binds and
 * starts reuse that instance. Calls made off the main thread are posted to the main looper, so the
 * work happens only when the looper idles, for example in Host.await. The maps are static and
 * shared across the JVM until destroyAll empties them.
 */
package com.telleto.vivid.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part for services, which Robolectric leaves out: a service that the app binds or
 * starts is created (once, with its real class) and its binder handed to the connection, as the
 * system does. Enabled with @Config(shadows = HostContext.class).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContext extends ShadowContextImpl {

    /**
     * Keyed by service class name; LinkedHashMap keeps the creation order that destroyAll walks in
     * reverse.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Holds the binder from each service's single onBind call, which every later bind hands out
     * again.
     */
    private static final Map<ServiceController<? extends Service>, IBinder> binders = new HashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Off the main thread, the same call is posted to the main looper and true is returned
        // right away, so the connection is made only when that looper next idles.
        if (!onMainThread(() -> bindService(intent, connection, flags)))
            return true;
        // Registers this service's binder for the intent, so the super call passes it to the
        // connection the way the system would.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), binders.get(create(intent)));
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        if (!onMainThread(() -> startService(intent)))
            return intent.getComponent();
        // Every start reaches onStartCommand with flags 0 and start id 1, even on a repeated
        // start.
        create(intent).startCommand(0, 1);
        return super.startService(intent);
    }

    /** Services live on the main thread: a call from another thread is posted there, as the system does. */
    private static boolean onMainThread(Runnable call) {
        if (Looper.myLooper() == Looper.getMainLooper())
            return true;
        new Handler(Looper.getMainLooper()).post(call);
        return false;
    }

    @SuppressWarnings("unchecked")
    private static synchronized ServiceController<? extends Service> create(Intent intent) {
        ComponentName component = intent.getComponent();
        // There is one controller per class, so a second bind or start finds this entry and
        // onCreate and onBind are not run again.
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                // A component naming a class that cannot be loaded fails the bind or start with
                // IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
            services.put(component.getClassName(), controller);
            binders.put(controller, controller.get().onBind(intent));
        }
        return controller;
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** Destroys the services, last created first, as the system does when the app ends. */
    public static synchronized void destroyAll() {
        // The list is copied and the maps are emptied before any destroy, so service() returns
        // null from then on, and a later bind builds a fresh instance instead of reusing a
        // destroyed one.
        List<ServiceController<? extends Service>> list = new ArrayList<>(services.values());
        services.clear();
        binders.clear();
        for (int i = list.size() - 1; i >= 0; i--) {
            list.get(i).destroy();
        }
    }
}
