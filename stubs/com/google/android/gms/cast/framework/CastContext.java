// Stand-in for Google Play services' com.google.android.gms.cast.framework.CastContext (served by no
// registry here). The Play services runtime and the Cast devices are not rebuilt: the shared
// instance takes its CastOptions from the OptionsProvider class that the manifest's application
// meta-data com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME names (defaults when
// there is none), and starts a Cast session on the route that the stand-in MediaRouter selects
// (see android.support.v7.media.MediaRouter for the setting that names the stand-in devices).
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final Context context;
    private final SessionManager sessionManager = new SessionManager();
    private final MediaRouteSelector mergedSelector;
    private final MediaRouter mediaRouter;

    private CastContext(Context context, CastOptions castOptions) {
        this.context = context;
        mergedSelector = new MediaRouteSelector.Builder()
                .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST/" + castOptions.getReceiverApplicationId())
                .build();
        mediaRouter = MediaRouter.getInstance(context);
        mediaRouter.addCallback(mergedSelector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                if (device != null)
                    sessionManager.startSession(device);
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                sessionManager.endSession();
            }
        });
    }

    /**
     * Any thread may call this here, where Play services requires the main thread; a call with
     * another application context builds a new instance rather than returning the first.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application)
            instance = new CastContext(application, readCastOptions(application));
        return instance;
    }

    private static CastOptions readCastOptions(Context context) {
        String providerClass = null;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null)
                providerClass = metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
        } catch (PackageManager.NameNotFoundException ex) {
            // no meta-data: defaults
        }
        // With no provider named, defaults are used here; Play services' CastContext throws
        // IllegalStateException instead.
        if (providerClass == null)
            return new CastOptions.Builder().build();
        try {
            OptionsProvider provider = (OptionsProvider) Class.forName(providerClass, true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            // getAdditionalSessionProviders is never called here, unlike in Play services.
            return provider.getCastOptions(context);
        } catch (ReflectiveOperationException | ClassCastException ex) {
            throw new IllegalStateException("Failed to initialize CastContext with " + providerClass, ex);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }

    /**
     * Never reports CONNECTING, which Play services' CastContext gives while a session starts.
     */
    public int getCastState() {
        CastSession session = sessionManager.getCurrentCastSession();
        if (session != null && session.isConnected())
            return CastState.CONNECTED;
        return mediaRouter.getRoutes().isEmpty() ? CastState.NO_DEVICES_AVAILABLE : CastState.NOT_CONNECTED;
    }
}
