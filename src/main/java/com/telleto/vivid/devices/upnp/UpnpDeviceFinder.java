/*
 * Bridges the jUPnP registry to the app's DeviceListener. attach() stores the listener, registers
 * this object as a registry listener and runs refresh(), which reports the devices the registry
 * already holds and starts a network search. The registry callbacks then pass additions and
 * removals of local and remote devices to the listener, with this finder as the source. The UPnP
 * service is reached only through the listener, so every registry call depends on attach() having
 * stored it, and stop() removes this listener again. Manual entry is not supported:
 * addManualDevice returns false and no port or help text is offered.
 */
package com.telleto.vivid.devices.upnp;

import android.content.Context;

import com.telleto.AppLog;
import com.telleto.vivid.R;
import com.telleto.vivid.devices.Device;
import com.telleto.vivid.devices.DeviceListener;

import java.net.Inet4Address;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * Listens to the UPnP registry and reports its devices to a DeviceListener.
 *
 */
public class UpnpDeviceFinder extends DefaultRegistryListener implements Device {
    /**
     * Reports every device in the UPnP registry to the bound DeviceListener. deviceManager and
     * context stay null until attach(), so the registry callbacks below assume attach() has run.
     */
    protected static final Logger logger = Logger.getLogger(
            UpnpDeviceFinder.class.getName());
    /**
     * Taken from the listener in attach(); while it is null, getName() returns a fixed label
     * instead of a string resource.
     */
    Context context;
    /**
     * Both the source of the UPnP service and the receiver of every device event; null until
     * attach().
     */
    DeviceListener deviceManager;
    
    
    public UpnpDeviceFinder() {
        // The level is set on the shared class logger, so each new instance resets it to SEVERE
        // and the info and warning calls below are filtered out.
        logger.setLevel(Level.SEVERE);
    }
    
    @Override
    public void stop() {
        try {
            // getUpnpService() is null before attach(), so stop() before attach() does nothing.
            if (getUpnpService() != null) {
                logger.info("removing upnpDeviceFinder");
                // Only this listener leaves the registry; deviceManager is kept and the service
                // itself is left running.
                getUpnpService().getRegistry().removeListener(this);
                logger.info("Unbinding upnpService");
            }
        } catch (Exception e) {
            AppLog.logError("UpnpDeviceFinder", e);
        }
    }

    @Override
    public void attach(DeviceListener manager) {
        try {
            logger.info("Binding to upnpService");
            // Order matters: deviceManager must be set before getUpnpService() on the next lines,
            // and the listener is added before refresh() so that devices found by the search reach
            // the callbacks. A failure at any step is logged, not thrown, so the fields can end up
            // partly set.
            context = manager.getContext();
            deviceManager = manager;
            getUpnpService().getRegistry().addListener(this);
            refresh();
        } catch (Exception e) {
            AppLog.logError("UpnpDeviceFinder", e);
        }
    }
    
    @Override
    public boolean addManualDevice(String name, Inet4Address address, int port) {
        // Manual devices are not handled here; false tells the caller that nothing was added.
        return false;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        // Before attach() there is no service and nothing happens; pause() above leaves the
        // registry untouched.
        if (getUpnpService() != null)
            getUpnpService().getRegistry().resume();        
    }

    @Override
    public void refresh() {
        logger.info("Initiated a device search");
        // Call only after attach(), since getUpnpService() is null before it. Devices already in the
        // registry are reported first; the search then asks the network for more, which arrive
        // through the callbacks.
        for (org.jupnp.model.meta.Device device : getUpnpService().getRegistry().getDevices()) {
            deviceManager.deviceAdded(this, device);
        }
        getUpnpService().getControlPoint().search();
    }

    @Override
    public String getName() {
        // There is no context before attach(), so a fixed name is returned.
        if (context == null)
            return "UPnP or DLNA";
        return context.getString(R.string.device_upnp);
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
    
    /**
     * Looked up on each call rather than cached, so it follows whatever service the listener holds
     * at the time.
     */
    public AndroidUpnpService getUpnpService() {
        if (deviceManager == null)
            return null;
        return deviceManager.getUpnpService();
    }

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice localDevice) {
        logger.info("Local device added: " + localDevice.getDisplayString());
        deviceManager.deviceAdded(this, localDevice);
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice localDevice) {
        logger.info("Local device removed: " + localDevice.getDisplayString());
        deviceManager.removeDevice(this, localDevice);
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice remoteDevice) {
        logger.info("Remote device added: " + remoteDevice.getDisplayString());
        deviceManager.deviceAdded(this, remoteDevice);        
    }

    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice remoteDevice, Exception ex) {
        // Without details there is no friendly name to test, so the device is ignored.
        if (remoteDevice.getDetails() == null) 
            return;
        
        // Devices whose friendly name contains this fixed text are not reported when their
        // discovery fails.
        if (remoteDevice.getDetails().getFriendlyName().contains("Roku"))
            return;
        
        logger.warning("Discovery failed of '" + remoteDevice.getDisplayString()
                + "': " + (ex != null ? ex.toString() : "Couldn't retrieve device/service descriptors"));
        AppLog.log("DeviceManager", remoteDevice.getDisplayString());
        // Other devices are still reported to the listener, even though their descriptors could
        // not be read.
        deviceManager.deviceAdded(this, remoteDevice);        
    }

    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice remoteDevice) {
 
        logger.info("Device Type: " + remoteDevice.getType().getType());

        logger.info("### STARTING: " + remoteDevice.getDisplayString());
        // A remote device is reported as soon as discovery starts and again through
        // remoteDeviceAdded when it completes, so the listener can receive the same device twice.
        deviceManager.deviceAdded(this, remoteDevice);        
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice remoteDevice) {
        logger.info("Remote device removed: " + remoteDevice.getDisplayString());
        deviceManager.removeDevice(this, remoteDevice);        
    }
    
}
