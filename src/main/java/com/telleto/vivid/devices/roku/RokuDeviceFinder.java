/*
 * Discovers Roku players and turns each into a renderer entry backed by a RokuTransportService.
 * Devices arrive two ways: onDeviceAdded passes jUPnP discoveries through handleDevice, and
 * addManualDevice has describeDevice queue a ServiceDescriptionTask that fetches the descriptor on
 * the UPnP async executor. Both paths end in createDevice, which binds a transport service to the
 * device's base URL and registers the device through the inherited createDevice. The context
 * captured in attach is shared by getName, getManualIpHelp and every transport service created
 * later.
 */
package com.telleto.vivid.devices.roku;

import android.content.Context;

import com.telleto.AppLog;
import com.telleto.vivid.R;
import com.telleto.vivid.devices.BaseDevice;
import com.telleto.vivid.devices.DeviceDescriptionReader;
import com.telleto.vivid.devices.DeviceCallback;
import com.telleto.vivid.devices.DeviceListener;
import com.telleto.vivid.devices.ServiceInstanceFactory;

import java.net.Inet4Address;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.protocol.RetrieveRemoteDescriptors;
import org.jupnp.UpnpService;
import org.jupnp.model.meta.Device;

public final class RokuDeviceFinder extends BaseDevice implements DeviceCallback {
    /**
     * Null until attach runs, which is why getName and getManualIpHelp check it; createDevice
     * passes it to each new RokuTransportService.
     */
    Context context;

    protected static final Logger logger = Logger.getLogger(RokuDeviceFinder.class.getName());

    public RokuDeviceFinder() {
        super("RokuDeviceFinder");
        // The logger is static, so raising it to SEVERE silences the info lines in handleDevice
        // and onDeviceRemoved for every instance.
        logger.setLevel(Level.SEVERE);
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void attach(DeviceListener listener) {
        try {
            // The context is stored before registering, so anything reached from attach or
            // addFinder already sees it. Until it is set, getName and getManualIpHelp
            // return fallbacks.
            context = listener.getContext();

            super.attach(listener);
            // Registering as a callback is what routes onDeviceAdded and onDeviceRemoved here.
            listener.addCallback(this);
        } catch (Exception ex) {
            AppLog.logError("RokuDeviceFinder", ex);
        }
    }

    /**
     * Builds a RemoteDevice that holds only an identity and hands it to a ServiceDescriptionTask
     * on the async executor. Nothing is queued while the listener has no UPnP service, and a URL
     * string that fails to parse is logged.
     */
    void describeDevice(final String displayName, final String udn, final String ipAddressUrl, final int port) {
        try {
            // A null udn, as on the manual path, gets a random UUID so the identity is still
            // unique; the task still receives the original null udn.
            String uid = (udn != null) ? udn : UUID.randomUUID().toString();

            UDN deviceUdn = new UDN(uid);
            // jUPnP reads the second argument as the max age in seconds; the descriptor URL is the
            // address the task fetches.
            RemoteDeviceIdentity identity = new RemoteDeviceIdentity(deviceUdn, Integer.valueOf(port), new URL(ipAddressUrl), null, null);
            RemoteDevice device = new RemoteDevice(identity);

            final DeviceListener listener = getListener();
            if (listener.getUpnpService() != null) {
                Runnable r = new ServiceDescriptionTask(listener.getUpnpService().get(), device, displayName, udn, ipAddressUrl);
                listener.getUpnpService().getConfiguration().getAsyncProtocolExecutor().execute(r);
            }
        } catch (Exception ex) {
            AppLog.logError("RokuDeviceFinder", ex);
        }
    }

    /**
     * Reuses jUPnP's descriptor retrieval so friendly name, model and manufacturer get filled from
     * the descriptor URL, then replaces the service step with createDevice, so no service
     * descriptors are read from the Roku.
     */
    class ServiceDescriptionTask extends RetrieveRemoteDescriptors {
        String udn;
        String name;
        String url;

        public ServiceDescriptionTask(UpnpService upnpService, RemoteDevice device,
                                      String displayName,
                                      String udn,
                                      String url) {
            super(upnpService, device);

            this.udn = udn;
            this.name = displayName;
            this.url = url;
        }

        @Override
        protected RemoteDevice describeServices(RemoteDevice device) {
            createDevice(name, udn, url, device);
            return device;
        }
    }

    /**
     * Reads the RokuTransportService annotations into a LocalService, binds it to a factory that
     * builds the transport service for this base URL, and registers the device. Any failure, such
     * as missing details, is logged and nothing is registered.
     */
    void createDevice(final String displayName, final String udn, final String ipAddressUrl, final RemoteDevice device) {
        try {
            DeviceDescriptionReader reader = new DeviceDescriptionReader();
            LocalService service = reader.read(RokuTransportService.class);

            service.setManager(new ServiceInstanceFactory(service, null) {
                @Override
                protected Object createServiceInstance() {
                    return createTransportService();
                }

                protected RokuTransportService createTransportService() {
                    return new RokuTransportService(ipAddressUrl, RokuDeviceFinder.this.context);
                }
            });

            // Creates the transport service instance right away
            service.getManager().getImplementation();

            String name = displayName;
            if (name == null) {
                name = device.getDetails().getFriendlyName();
            }

            // A name "Living Room" and model number "3930X" give the entry "Living Room 3930X".
            String nameWithModel = name + " " + device.getDetails().getModelDetails().getModelNumber();

            createDevice(device.getIdentity().getDescriptorURL(), nameWithModel, R.drawable.roku, udn, device.getDetails().getManufacturerDetails(), device.getDetails().getModelDetails(), service);
        } catch (Exception ex) {
            logger.severe(ex.getMessage());
        }
    }

    @Override
    public void onDeviceAdded(Device d) {
        if (d instanceof RemoteDevice) {
            handleDevice((RemoteDevice)d);
        }
    }

    /**
     * Only devices whose display string contains "Roku" and that offer no AVTransport service are
     * wrapped; renderers with their own AVTransport are left alone here.
     */
    void handleDevice(RemoteDevice device) {
        logger.info("Device Type: " + device.getType().getType());
        logger.info("### STARTING: "  + device.getDisplayString());

        if (device.getDisplayString().contains("Roku")) {
            UDAServiceType value = new UDAServiceType("AVTransport");
            if (device.findService(value) == null) {
                URL location = device.getIdentity().getDescriptorURL();
                createDevice(device.getDetails().getFriendlyName(), device.getIdentity().getUdn().toString(), location.getProtocol() + "://" + location.getAuthority(), device);
            }
        }
    }

    /**
     * The URL string serves as both the descriptor URL to fetch and the transport base URL.
     * Returning true only means the lookup was queued, since the description runs asynchronously.
     */
    @Override
    public boolean addManualDevice(String displayName, Inet4Address addr, final int port) {
        final URL url = buildUrl(addr, port);

        describeDevice(displayName, null, url.toString(), 3000);
        return true;
    }

    /**
     * Walks the root devices from the end and removes only the last one whose UDN matches, then
     * stops.
     */
    @Override
    public void onDeviceRemoved(Device removedDevice) {
        logger.info("Device Type: " + removedDevice.getType().getType());
        logger.info("### ENDING: " + removedDevice.getDisplayString());

        if (removedDevice.getDisplayString().contains("Roku")) {
            final DeviceListener listener = getListener();
            List devices = listener.getRootDevices();
            for (int i =devices.size() - 1; i >=0; i--) {
                Device device = (Device) devices.get(i);
                if (removedDevice.getIdentity().getUdn().equals(device.getIdentity().getUdn())) {
                    listener.removeDevice(this, device);
                    break;
                }
            }
        }
    }    

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public String getName() {
        if (context == null)
            return "Roku";

        return context.getString(R.string.device_roku);
    }

    /**
     * 8060 is the port of Roku's External Control Protocol, which RokuTransportService speaks.
     */
    @Override
    public int getPort() {
        return 8060;
    }

    @Override
    public boolean allowsManualIp() {
        return true;
    }

    @Override
    public String getManualIpHelp() {
        if (context == null)
            return null;

        return context.getString(R.string.manual_roku_ip_message);
    }
}
