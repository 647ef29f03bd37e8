/*
 * Finds Cast receivers through the support MediaRouter and registers each one as a device with the
 * attached listener, with a CastTransportService doing its playback. attach stores the listener's
 * context and posts setup to the UI thread. There it checks Play services, gets the shared
 * CastContext, registers RouterCallback with the merged route selector, and feeds the routes the
 * router already knows through addRoute. Route and provider events then call addRoute or
 * removeRoute. addRoute skips loopback hosts and hosts already held by a LocalDevice, and hands
 * the rest to addCastDevice. mediaRouter stays null until the UI-thread setup succeeds, which is
 * why stop and resume check it before touching the callback.
 */
package com.telleto.vivid.devices.cast;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.telleto.AppLog;
import com.telleto.vivid.R;
import com.telleto.vivid.devices.BaseDevice;
import com.telleto.vivid.devices.DeviceDescriptionReader;
import com.telleto.vivid.devices.DeviceListener;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.devices.ServiceInstanceFactory;
import com.google.android.gms.cast.CastDevice;

import java.net.Inet4Address;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.LocalDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class CastDeviceFinder extends BaseDevice {

    protected static final Logger log = Logger.getLogger(CastDeviceFinder.class.getName());
    /**
     * Created on the UI thread during attach; null before that or when Play services reports a
     * missing or invalid service.
     */
    MediaRouter mediaRouter;
    /**
     * Provider whose routes onProviderAdded last walked, compared by reference so an immediate
     * repeat of the same object is ignored.
     */
    MediaRouter.ProviderInfo lastProvider;
    /**
     * Taken from the listener in attach and later cast to Activity, so the listener must supply an
     * Activity for setup to happen.
     */
    Context context;
    private CastContext castContext;
    /**
     * Kept so resume can register the same callback again with the same selector.
     */
    private MediaRouteSelector routeSelector;
    private MediaRouter.Callback routerCallback;

    public CastDeviceFinder() {
        super("CastDeviceFinder");
        // The logger is static, so every instance raises the level for the whole class.
        log.setLevel(Level.ALL);
    }

    @Override
    public void stop() {
        super.stop();
        // Detaches the route callback so no more events reach addRoute or removeRoute.
        if (mediaRouter != null)
            mediaRouter.removeCallback(routerCallback);
    }

    /**
     * A route with no extras returns before anything is logged; a route whose extras hold no
     * CastDevice, or that is skipped, still reaches the added-device logging at the end.
     */
    void addRoute(MediaRouter.RouteInfo route) {
        log.info("Device Type: Cast");
        log.info("### STARTING: " + route.getName());
        try {
            Bundle bundle = route.getExtras();

            if (bundle == null) {
                return;
            }
            CastDevice device = CastDevice.getFromBundle(bundle);
            if (device != null) {
                // The listener is looked up by the bare host address, without the port, so any
                // device type registered for that host is found.
                Device existing = getListener().getDevice(device.getIpAddress().getHostAddress().toString());
                // skip loopback routes and hosts that are already known as another device type
                if (!device.getIpAddress().isLoopbackAddress() && !(existing instanceof LocalDevice)) {
                    // When a host is already registered as a LocalDevice, that entry wins and
                    // no cast device is added for it.
                    CastDeviceFinder.this.addCastDevice(device.getFriendlyName(), device, route);
                }

            }
        } catch (Exception ex) {
            // A failure is printed and the route is still logged as added below.
            ex.printStackTrace();
        }

        ((DeviceManagerImpl) getListener()).logDeviceAdded(route.getName());
        AppLog.logEvent("DeviceManager", "deviceAdded", route.getName() + " " + route.getDescription(), DeviceManagerImpl.TYPE_RENDERER);

    }

    /**
     * Turns router events into device changes: provider events walk every route of the provider,
     * single-route events pass that route on, and selection events are only logged.
     */
    private final class RouterCallback extends MediaRouter.Callback {

        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            log.info("RouterCallback::onProviderAdded: provider=" + provider);
            // Only the provider seen last is filtered out, and onProviderChanged re-adds routes
            // without this check, so the same route can reach addRoute more than once.
            if (provider == lastProvider)
                return;
            lastProvider = provider;
            for (MediaRouter.RouteInfo route : provider.getRoutes())
                addRoute(route);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            log.info("RouterCallback::onRouteAdded: route=" + route);
            CastDeviceFinder.this.addRoute(route);
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
            log.info("RouterCallback::onProviderRemoved: provider=" + provider);
            // Each route of a vanished provider goes through removeRoute, which removes only the
            // devices this finder made.
            for (MediaRouter.RouteInfo route : provider.getRoutes())
                removeRoute(route);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            log.info("RouterCallback::onRouteRemoved: route=" + route);
            CastDeviceFinder.this.removeRoute(route);

        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
            log.info("RouterCallback::onProviderChanged: provider=" + provider);

            // Every route of the changed provider is added again, including routes that were
            // already present.
            for (MediaRouter.RouteInfo route : provider.getRoutes())
                addRoute(route);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            log.info("RouterCallback::onRouteSelected: info=" + route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            log.info("onRouteUnselected: info=" + route);
        }
    }

    @Override
    public void attach(DeviceListener listener) {

        log.info("CastDeviceFinder::start()");
        try {
            context = listener.getContext();
            super.attach(listener);
            // If the context is not an Activity, this cast throws and the outer catch logs it
            // after super.attach has already run, so the finder stays attached without a router.
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {

                public void run() {
                    try {

                        // Check Google Play services is available
                        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
                        // For any other failure code, setup still goes on below after the error is
                        // shown to the user.
                        if (resultCode != ConnectionResult.SUCCESS) {
                            // A missing or invalid service leaves without creating castContext or
                            // registering routerCallback, so this finder never reports devices.
                            if (resultCode == ConnectionResult.SERVICE_MISSING) {
                                return;

                            }
                            if (resultCode == ConnectionResult.SERVICE_INVALID) {
                                return;

                            }
                            // A user-resolvable error shows the Play services error UI, and setup
                            // then continues like any other unhandled code.
                            if (apiAvailability.isUserResolvableError(resultCode)) {
                                if (context instanceof Activity) {

                                    // The error code is passed again as the request code, and
                                    // cancelling the dialog only closes it.
                                    apiAvailability.showErrorDialogFragment(activity, resultCode, resultCode, new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface warning) {
                                            warning.cancel();
                                        }
                                    });
                                } else {
                                    apiAvailability.showErrorNotification(activity, resultCode);
                                }

                            }
                        }

                        // The shared CastContext supplies the merged selector, so only routes that
                        // match its options produce callbacks.
                        castContext = CastContext.getSharedInstance(context);
                        mediaRouter = MediaRouter.getInstance(context);
                        routerCallback = new RouterCallback();
                        routeSelector = castContext.getMergedSelector();
                        // The callback is registered before the existing routes are walked so
                        // routes that appear later are still reported; a route can therefore be
                        // added twice.
                        mediaRouter.addCallback(routeSelector, routerCallback);

                        log.info("mMediaRouter.getRoutes().size() = " + mediaRouter.getRoutes().size());
                        // Routes the router already knew are fed through addRoute; any without
                        // Cast extras create no device.
                        for (MediaRouter.RouteInfo route : mediaRouter.getRoutes())
                            addRoute(route);

                    } catch (RuntimeException ex) {
                        logError(ex);
                    }
                }
            });
        } catch (Exception ex) {
            logError(ex);
        }

    }

    public void addCastDevice(String name, CastDevice device, MediaRouter.RouteInfo route) {
        try {
            // The service description is read from CastTransportService, and its manager builds a
            // transport tied to this device, router and route.
            LocalService description = new DeviceDescriptionReader().read(CastTransportService.class);
            description.setManager(
                    new ServiceInstanceFactory(description, null) {
                        protected CastTransportService createTransport() {
                            return new CastTransportService(device, context, mediaRouter, route);
                        }

                        @Override
                        protected Object createServiceInstance() {
                            return createTransport();
                        }
                    });
            // Asks the manager for its implementation right away, inside the try, rather than on
            // first use.
            description.getManager().getImplementation();
            ManufacturerDetails manufacturer = new ManufacturerDetails("Google");
            ModelDetails modelDetails = new ModelDetails(device.getModelName());
            // A device with video output gets the video cast icon, and an audio-only device gets
            // the audio icon.
            int iconid = device.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT) ? R.drawable.cast : R.drawable.cast_audio;
            // One model name overrides the icon. A device with no model name throws here, and the
            // catch below logs it without creating a device.
            if (device.getModelName().equals("Google Home"))
                iconid = R.drawable.cast_home;
            // The device URL is built from the receiver's address and service port, and a null
            // friendly name falls back to the model name.
            createDevice(buildUrl(device.getIpAddress(), device.getServicePort()), name == null ? device.getModelName() : name, iconid, device.getDeviceId(), manufacturer, modelDetails, description);
        } catch (Exception ex) {
            // Any failure leaves the device unregistered; it is printed and logged at severe
            // level.
            ex.printStackTrace();
            log.severe(ex.toString());
        }

    }

    /**
     * Manual entry is not offered: nothing is added, which matches allowsManualIp returning false.
     */
    @Override
    public boolean addManualDevice(String name, Inet4Address address, int port) {
        return false;
    }

    /**
     * Pausing keeps the route callback registered; only the base class state changes.
     */
    @Override
    public void pause() {
        super.pause();
    }

    /**
     * Matched by host address, and removed only when the device registered under that host is the
     * one this finder made for the route, not another type that addRoute skipped.
     */
    void removeRoute(MediaRouter.RouteInfo route) {
        log.info("Device Type: Cast");
        log.info("### ENDING: " + route.getName());
        try {
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            if (device != null) {
                Device existing = getListener().getDevice(device.getIpAddress().getHostAddress());
                // Compared against the device registered under the full URL string built the same
                // way addCastDevice builds it; when they differ, nothing is removed.
                if (existing != null && existing.equals(getRegisteredDevice(buildUrl(device.getIpAddress(), device.getServicePort()).toString()))) {
                    getListener().removeDevice(this, existing);
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void resume() {
        super.resume();
        // Registers the same callback and selector again if setup ever completed.
        if (mediaRouter != null)
            mediaRouter.addCallback(routeSelector, routerCallback);
    }

    @Override
    public void refresh() {
        log.info("CastDeviceFinder::refresh()");
        super.refresh();
    }

    @Override
    public String getName() {
        // Before attach there is no context to read the localized string from, so a fixed name is
        // returned.
        if (context == null)
            return "Cast";
        return context.getString(R.string.device_cast);
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public boolean allowsManualIp() {
        return false;
    }

    @Override
    public String getManualIpHelp() {
        return null;
    }

}
