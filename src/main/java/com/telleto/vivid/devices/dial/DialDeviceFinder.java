/*
 * Finds DIAL devices and turns each one it accepts into a device entry whose service is backed by
 * a PlayToDevice. Discovered devices arrive through onDeviceAdded. Their descriptor is fetched
 * with a GET to read the Application-URL header, and registerDevice then builds the service and
 * calls createDevice. Manually entered addresses go through probeDevice instead, which runs a
 * retrieval task on the UPnP service's async executor that also ends in registerDevice. The
 * context stored in attach is used for names, help text, the Play Services message and every
 * PlayToDevice.
 */
package com.telleto.vivid.devices.dial;

import android.app.Activity;
import android.content.Context;

import com.telleto.AppLog;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.devices.BaseDevice;
import com.telleto.vivid.devices.DeviceDescriptionReader;
import com.telleto.vivid.devices.DeviceCallback;
import com.telleto.vivid.devices.DeviceListener;
import com.telleto.vivid.devices.ServiceInstanceFactory;
import com.telleto.vivid.devices.cast.CastDeviceFinder;

import java.net.Inet4Address;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.UpnpService;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.RetrieveRemoteDescriptors;
import org.jupnp.transport.RouterException;
import org.jupnp.model.message.StreamResponseMessage;
import org.apache.commons.lang3.StringUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class DialDeviceFinder extends BaseDevice implements DeviceCallback {

	/**
	 * Set to SEVERE in the constructor, so the info and warning messages below are dropped unless
	 * the level is changed elsewhere.
	 */
	protected static final Logger LOGGER = Logger.getLogger(DialDeviceFinder.class.getName());
	CastDeviceFinder castFinder;
	Context context;

	public DialDeviceFinder(CastDeviceFinder finder) {
		super("DialDeviceFinder");
		castFinder = finder;
		LOGGER.setLevel(Level.SEVERE);
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void attach(DeviceListener listener) {
		try {
			// The context is stored before super.attach and addCallback, so it is already set when
			// the first device callback can arrive; before attach it is null, which getName and
			// getManualIpHelp allow for.
			context = listener.getContext();
			super.attach(listener);
			listener.addCallback(this);
		} catch (Exception e) {
			AppLog.log("DialDeviceFinder", e);
		}
	}

	/**
	 * Retrieval task whose service-description step is replaced: the device it is handed goes to
	 * registerDevice with the name, UDN and application URL given at construction, and is returned
	 * unchanged.
	 */
	class DescribeTask extends RetrieveRemoteDescriptors {
		String udn;
		String friendlyName;
		String appUrl;

		public DescribeTask(UpnpService upnpService, RemoteDevice device, String friendlyName, String udn, String appUrl) {
			super(upnpService, device);
			this.udn = udn;
			this.friendlyName = friendlyName;
			this.appUrl = appUrl;
		}

		@Override
		protected RemoteDevice describeServices(RemoteDevice device) {
			registerDevice(friendlyName, udn, appUrl, device);
			return device;
		}
	}

	void probeDevice(final String friendlyName, final String udn, String applicationUrl, int port) {

		try {
			// A manual probe has no UDN, so a random UUID gives the device an identity, while the
			// udn passed to the task stays null.
			UDN deviceUdn = new UDN(udn != null ? udn : UUID.randomUUID().toString());

			RemoteDeviceIdentity identity = new RemoteDeviceIdentity(deviceUdn, port, new URL(applicationUrl), null,
					null);

			RemoteDevice device = new RemoteDevice(identity);

			if (getListener().getUpnpService() != null) {
				DescribeTask task = new DescribeTask(getListener().getUpnpService().get(), device, friendlyName,
						udn, applicationUrl);
				// Runs on the async executor, so probeDevice returns before anything is fetched or
				// registered; with no UPnP service the probe is dropped without notice.
				getListener().getUpnpService().getConfiguration().getAsyncProtocolExecutor().execute(task);
			}
		} catch (Exception ex) {
			AppLog.log("DialDeviceFinder", ex);
		}

	}

	@SuppressWarnings("unchecked")
	void registerDevice(String friendlyName, final String udn, final String applicationUrl, RemoteDevice device) {
		try {
			DeviceDescriptionReader reader = new DeviceDescriptionReader();
			// The service model is read from the PlayToDevice class, and its manager builds a
			// PlayToDevice for this application URL with the context from attach.
			LocalService s = reader.read(PlayToDevice.class);
			s.setManager(new ServiceInstanceFactory(s, null) {

				protected PlayToDevice createPlayToDevice() {
					return new PlayToDevice(applicationUrl, context);
				}

				@Override
				protected Object createServiceInstance() {
					return createPlayToDevice();
				}
			});

			// Asks for the implementation at once; if building it throws, the catch below logs it
			// and no device is created.
			s.getManager().getImplementation();

			if (friendlyName == null) {
				friendlyName = device.getDetails().getFriendlyName();
			}
			String modelNumber = device.getDetails().getModelDetails().getModelNumber();
			// For example friendlyName "Den" with model number "X1" gives "Den X1"; with no model
			// number the name stays "Den".
			String name = modelNumber != null ? friendlyName + " " + modelNumber : friendlyName;

			// The icon is chosen by a case-insensitive manufacturer match; with no manufacturer it
			// is the DIAL icon.
			createDevice(device.getIdentity().getDescriptorURL(), 
					name, 
					StringUtils.containsIgnoreCase(device.getDetails().getManufacturerDetails()
							.getManufacturer(), "amazon") ? R.drawable.amazon : R.drawable.dial, 
							udn, device.getDetails()
							.getManufacturerDetails(),
					device.getDetails().getModelDetails(), s);
		} catch (Exception ex) {
			LOGGER.severe(ex.getMessage());
		}
	}

	@Override
	public void onDeviceAdded(Device device) {
		if (device instanceof RemoteDevice) {
			handleDialDevice((RemoteDevice) device);
		}
	}

	void handleDialDevice(RemoteDevice device) {

		LOGGER.info("Device Type: " + device.getType().getType());
		LOGGER.info("### STARTING: " + device.getDisplayString());
		if (device.getType().getType().equalsIgnoreCase("dial")) {
			try {

				URL descUrl = device.getIdentity().getDescriptorURL();
				StreamRequestMessage request = new StreamRequestMessage(UpnpRequest.Method.GET, descUrl);

				// A blocking GET on the caller's thread; DIAL reports the application base URL in
				// a response header, not in the descriptor body.
				StreamResponseMessage response = getListener().getUpnpService().get().getRouter().send(request);
				if (response == null) {
					LOGGER.warning("Failed to retrieve device details: " + device.getDisplayString());
					return;
				}
				String appurl = response.getHeaders().getFirstHeader("Application-URL");
				// Any manufacturer not containing "google", including a null one, is registered
				// using the device's own friendly name and UDN.
				if (!StringUtils.containsIgnoreCase(device.getDetails().getManufacturerDetails().getManufacturer(), "google")) {
					registerDevice(device.getDetails().getFriendlyName(), device.getIdentity().getUdn().toString(),
							appurl, device);
				} else {
					// Google devices are not registered here; only check whether Play Services needs an update
					final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
					// The message is shown only when Play Services is unavailable and the error is
					// not user-recoverable; the context must be an Activity to post it to the UI
					// thread.
					if (status != ConnectionResult.SUCCESS && !GooglePlayServicesUtil.isUserRecoverableError(status)) {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								MediaUtils.showMessage(context, context.getString(R.string.error_title),
										context.getString(R.string.error_chromecast_found) + " "
												+ GooglePlayServicesUtil.getErrorString(status));
							}
						});
					}
				}
			} catch (IllegalArgumentException | RouterException ex) {
				// Only bad URLs and router failures are caught; other exceptions reach the caller
				// of onDeviceAdded.
				LOGGER.warning("Device descriptor retrieval failed: " + device.getIdentity().getDescriptorURL()
						+ ", possibly invalid URL: " + ex);
			}
		}

	}

	@Override
	public boolean addManualDevice(String friendlyName, Inet4Address address, int port) {
		String applicationUrl = buildUrl(address, port).toString() + "apps/";

		// No UDN is given, so probeDevice generates one. True is returned before the asynchronous
		// probe finishes, whatever its outcome.
		probeDevice(friendlyName, null, applicationUrl, 3000);
		return true;
	}

	@Override
	public void onDeviceRemoved(Device device) {
		if (device == null) {
			return;
		}
		try {
			LOGGER.info("Device Type: " + device.getType().getType());
			LOGGER.info("### ENDING: " + device.getDisplayString());
			if (device.getType().getType().equalsIgnoreCase("dial")) {
				List<Device> devices = getListener().getRootDevices();
				// Only the first root device with the same UDN is removed; the loop then stops.
				for (int i = devices.size() - 1; i >= 0; i--) {
					Device rootDevice = devices.get(i);
					if (device.getIdentity().getUdn().equals(rootDevice.getIdentity().getUdn())) {
						getListener().removeDevice(this, devices.get(i));
						break;
					}
				}
			}
		} catch (Exception ex) {
			AppLog.log("DialDeviceFinder", ex);
		}
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	public String getName() {
		// Before attach there is no context for the localized name, so a fixed fallback is used.
		return context == null ? "Dial" : context.getString(R.string.device_dial);
	}

	@Override
	public int getPort() {
		return 8008;
	}

	@Override
	public boolean allowsManualIp() {
		return true;
	}

	@Override
	public String getManualIpHelp() {
		return context == null ? null : context.getString(R.string.manual_dial_ip_message);
	}
}
