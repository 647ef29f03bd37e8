/*
 * Discovers AirPlay receivers over mDNS and turns each into a UPnP device whose service instance
 * is an AirplayDevice. createDevice builds the service descriptor from AirplayDevice and gives it
 * a factory that creates the renderer for the found address, port and service info on demand.
 * Manual IP entries get a synthesized service info with no TXT properties and go through the same
 * createDevice path when not already known. Lookups try the fully qualified service type first,
 * then the short form.
 */
package com.telleto.vivid.devices.a;

import com.telleto.AppLog;
import com.telleto.vivid.R;
import com.telleto.vivid.devices.DeviceDescriptionReader;
import com.telleto.vivid.devices.JmDnsDevice;
import com.telleto.vivid.devices.ServiceInstanceFactory;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.impl.ServiceInfoImpl;

import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import javax.jmdns.ServiceInfo;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalService;

public class AirplayDeviceFinder extends JmDnsDevice {

	private static final Logger LOG = Logger.getLogger("com.telleto.vivid.devices.a.b");
	private final String airplayTypeLocal = "_airplay._tcp.local.";
	private final String airplayType = "_airplay._tcp";
	
	public AirplayDeviceFinder() {
		super("AirplayDeviceFinder");
		LOG.setLevel(Level.SEVERE);
	}
	
		@Override
		protected Device createDevice(String friendlyName, InetAddress address, int port, ServiceInfo serviceInfo) {
			try {
			LocalService descriptor = new DeviceDescriptionReader().read(AirplayDevice.class);
			// The renderer is created lazily, when the service manager first needs an instance,
			// from this call's address, port and service info.
			descriptor.setManager(new ServiceInstanceFactory(descriptor, null) {
				
					@Override
					protected Object createServiceInstance() {
						return createAirplayDevice();
					}
					
					protected AirplayDevice createAirplayDevice() {
						return new AirplayDevice(AirplayDeviceFinder.this.context, address, port, serviceInfo);
					}
				});
			// The device URL is the receiver's root; names containing "Apple" get the Apple TV
			// icon, deviceid is the identifier and model, text record and srcvers fill the model
			// details.
			return createDevice(new URL("http", address.toString().substring(1), port, "/"), serviceInfo.getName(),
					serviceInfo.getName().contains("Apple") ? R.drawable.apple_tv : R.drawable.airplay,
							serviceInfo.getPropertyString("deviceid"), new ManufacturerDetails("", ""), new ModelDetails(serviceInfo.getPropertyString("model"),
									serviceInfo.getNiceTextString(), serviceInfo.getPropertyString("srcvers")), descriptor);
			} catch(Exception ex) {
				logError(ex);
				return null;
			}
		}

		@Override
		public boolean addManualDevice(String name, Inet4Address address, int port) {
			// The synthesized info carries an empty text record, so TXT lookups such as deviceid,
			// model and pw find nothing.
			ServiceInfoImpl serviceInfo = (ServiceInfoImpl) ServiceInfo.create(airplayTypeLocal, name, port, 0, 0, false, new byte[0]);
			// The device is created only when none resolves at this address and port; true is
			// returned in every case, including when creation fails.
			if(resolveDevice(address, port) == null)
				createDevice(name, address, port, serviceInfo);
			
			return true;
		}
		
		@Override
		protected ServiceInfo getServiceInfo(String name) {
			if(getJmDns() == null) return null;
			
			ServiceInfo serviceInfo = getJmDns().getServiceInfo(airplayTypeLocal, name);
			// Falls back to the type without the ".local." suffix when the qualified lookup finds
			// nothing.
			if(serviceInfo == null) serviceInfo = getJmDns().getServiceInfo(airplayType, name);
			
			if(serviceInfo == null) {
				AppLog.log("AirplayDeviceFinder", "ServiceInfo could not be retrieved for " + name);

				return null;
			}
			
			return serviceInfo;
		}
		
		@Override
		public String getName() {
			// Without a context the fixed English label is used instead of the localized string.
			if(context == null) return "Apple TV or Airplay";
			return context.getString(R.string.device_atv);
		}

		@Override
		public int getPort() {
			return 7000;
		}
		
		@Override
		protected String[] getServiceTypes() {
			return new String[] {airplayTypeLocal, airplayType};
		}

		@Override
		public boolean allowsManualIp() {
			return true;
		}
		
		@Override
		public String getManualIpHelp() {
			if(context == null) return null;
			return context.getString(R.string.manual_atv_ip_message);
		}
	}
