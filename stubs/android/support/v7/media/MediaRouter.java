// Stand-in for the support library's mediarouter-v7 class android.support.v7.media.MediaRouter
// (mediarouter-v7 is served by no registry here), with no Play services runtime and no Cast
// devices behind it: it offers one route, under one provider, for each stand-in Cast device named
// by the Java system property
//     vivid.cast.devices = name[/model]@host:port[,name[/model]@host:port...]
// (host an IPv4 address; model "Chromecast" when left out; none by default), for example
//     -Dvivid.cast.devices=Living Room@127.0.0.1:8009,Kitchen/Google Home@127.0.0.1:8010
// Each route's extras carry its CastDevice (CastDevice.getFromBundle). Selecting a route tells the
// callbacks (so CastContext starts a Cast session on it). The routes are read once per application.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public final class MediaRouter {

    private static final Logger log = Logger.getLogger(MediaRouter.class.getName());

    /** The system property that names the stand-in Cast devices (see the top of this file). */
    public static final String DEVICES_PROPERTY = "vivid.cast.devices";

    private static MediaRouter instance;

    private final Context context;
    private final ProviderInfo provider = new ProviderInfo();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private RouteInfo selectedRoute;

    private MediaRouter(Context context) {
        this.context = context;
        for (String entry : System.getProperty(DEVICES_PROPERTY, "").split(",")) {
            entry = entry.trim();
            if (entry.isEmpty())
                continue;
            try {
                int at = entry.lastIndexOf('@');
                int colon = entry.lastIndexOf(':');
                String name = entry.substring(0, at);
                String model = "Chromecast";
                int slash = name.indexOf('/');
                if (slash >= 0) {
                    model = name.substring(slash + 1);
                    name = name.substring(0, slash);
                }
                InetAddress address = InetAddress.getByName(entry.substring(at + 1, colon));
                int port = Integer.parseInt(entry.substring(colon + 1));
                CastDevice device = new CastDevice(entry, name, model, (Inet4Address) address, port,
                        CastDevice.CAPABILITY_VIDEO_OUT | CastDevice.CAPABILITY_AUDIO_OUT);
                Bundle extras = new Bundle();
                device.putInBundle(extras);
                provider.routes.add(new RouteInfo(entry, name, model, extras));
            } catch (Exception ex) {
                log.warning(DEVICES_PROPERTY + ": not name[/model]@ipv4host:port: " + entry + " (" + ex + ")");
            }
        }
    }

    /**
     * This stub has no main-thread check, unlike the support library, which throws
     * IllegalStateException when called off the main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application)
            instance = new MediaRouter(application);
        return instance;
    }

    /**
     * Unlike the support library, no default route is listed, so with the property unset the list
     * is empty.
     */
    public List<RouteInfo> getRoutes() {
        return provider.getRoutes();
    }

    /**
     * The selector is ignored and null arguments are not checked here, unlike the support library,
     * which throws on null and filters each callback's route events by its selector.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * A null route is not refused here, unlike the support library, which throws
     * IllegalArgumentException for it.
     */
    public void selectRoute(RouteInfo route) {
        RouteInfo previous;
        synchronized (this) {
            if (route == selectedRoute)
                return;
            previous = selectedRoute;
            selectedRoute = route;
        }
        if (previous != null)
            for (Callback callback : callbacks)
                callback.onRouteUnselected(this, previous);
        for (Callback callback : callbacks)
            callback.onRouteSelected(this, route);
    }

    public static final class ProviderInfo {

        final List<RouteInfo> routes = new ArrayList<>();

        public List<RouteInfo> getRoutes() {
            return Collections.unmodifiableList(routes);
        }

        @Override
        public String toString() {
            return "MediaRouter.ProviderInfo{ routes=" + routes + " }";
        }
    }

    public static final class RouteInfo {

        private final String id;
        private final String name;
        private final String description;
        private final Bundle extras;

        RouteInfo(String id, String name, String description, Bundle extras) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.extras = extras;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Bundle getExtras() {
            return extras;
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + id + ", name=" + name + ", description=" + description + " }";
        }
    }

    public abstract static class Callback {

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderChanged(MediaRouter router, ProviderInfo provider) {
        }
    }
}
