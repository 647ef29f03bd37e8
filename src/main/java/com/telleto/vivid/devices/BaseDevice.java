/*
 * Shared base for device finders that turn a network endpoint into a jUPnP MediaRenderer, add it
 * to the UPnP registry reached through the attached DeviceListener, and keep it in a map keyed by
 * its base URL or name. attach must run before createDevice or buildDevice, since both use the
 * listener to reach resources and the registry. The lifecycle methods do nothing here and are left
 * for subclasses to override.
 */
package com.telleto.vivid.devices;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.telleto.AppLog;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.DiscoveryOptions;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DLNACaps;
import org.jupnp.model.types.DLNADoc;

public abstract class BaseDevice implements Device {
    private static final String TAG = JmDnsDevice.class.getSimpleName();
    private final static Logger LOG = Logger.getLogger(TAG);
    private DeviceListener listener;
    /**
     * Keyed by the base URL string, or by the device name when there is no URL; a second device
     * under the same key replaces the first.
     */
    private HashMap<String,org.jupnp.model.meta.Device> registeredDevices = new HashMap<>();
    String name;

    public BaseDevice(String name) {
        // The logger is static, so every construction resets the shared level and hides info and
        // warning messages for all instances.
        LOG.setLevel(Level.SEVERE);
        this.name = name;
    }

    protected URL buildUrl(final InetAddress host,int port) {
        if (host == null) return null;
        try {
            return new URL("http", host.toString().substring(1), port, "/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
      }

    protected org.jupnp.model.meta.Device getRegisteredDevice(String key){
        return registeredDevices.get(key);
    }

   protected LocalDevice createDevice(URL url, String name, int drawableId, String udn, ManufacturerDetails identity, ModelDetails presentationUrl, LocalService icons) {
        try{
           // Any failure, such as a drawable that is not a BitmapDrawable or no attached listener,
           // is logged under the device name and yields null.
           Bitmap bitmap=((BitmapDrawable)listener.getContext().getResources().getDrawable(drawableId)).getBitmap();
           return buildDevice(url,name,bitmap,udn,identity,presentationUrl,icons);
        }catch(Exception ex) { logError(ex); return null;}
    }

    protected LocalDevice buildDevice(URL url, String name, Bitmap bitmap, String udn, ManufacturerDetails identity, ModelDetails presentationUrl, LocalService icons) {
        RemoteDeviceIcon device = null;
        try {
            UDADeviceType type = new UDADeviceType("MediaRenderer", 1);

            DeviceDetails details =
                    new DeviceDetails(url, name, identity, presentationUrl,
                            null, null, null,
                            new DLNADoc[]{
                                    new DLNADoc("DMR", DLNADoc.Version.V1_5)
                            },
                            new DLNACaps(new String[0]));

            // Without a given UDN a random UUID is used, so each such call registers a device with
            // a new identity.
            UDN dudn = new UDN( udn!=null?udn:UUID.randomUUID().toString() );
            device = new RemoteDeviceIcon(
                    new DeviceIdentity(dudn),
                    type,
                    details,
                    bitmap, icons);

            // DiscoveryOptions(false) adds the device to the registry without advertising it.
            listener.getUpnpService().getRegistry().addDevice(device, new DiscoveryOptions(false));
            putRegisteredDevice(url!=null ? url.toString() : name,device);
        } catch (Exception ex) {logError(ex);}
        return device;
    }

    @Override
    public void stop() {
    }

    @Override
    public void attach(DeviceListener listener) {
        this.listener=listener;
    }

    protected void logError(Exception error) {
        AppLog.log(name,error);
    }

    protected void putRegisteredDevice(String name, org.jupnp.model.meta.Device device) {
        registeredDevices.put(name,device);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
    }

    @Override
    public void refresh() {
    }

    protected DeviceListener getListener() {
        return listener;
    }

}
