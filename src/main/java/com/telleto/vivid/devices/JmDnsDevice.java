/*
 * Finds devices announced over mDNS/DNS-SD and turns each announced service into a device through
 * the subclass's createDevice. The JmDNS instance and multicast lock are static, so all subclasses
 * share them: the first attach creates them and later attaches only add their listeners for the
 * types from getServiceTypes. Added and resolved events and refresh all pass ServiceInfo to
 * handleServiceInfo. That method skips services already registered under their address and port
 * and builds the others; an added service it cannot handle is retried once after 3000 ms through
 * the handler. serviceRemoved removes the matching device, and stop closes JmDNS and releases the
 * lock for every subclass at once.
 */
package com.telleto.vivid.devices;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.telleto.AppLog;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.jupnp.model.meta.Device;

public abstract class JmDnsDevice<T> extends BaseDevice implements ServiceListener {
	protected Context context;
	
	// Retries a service that could not be handled when it was first added.
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj carries the ServiceInfo that serviceAdded queued when its first attempt
			// returned false.
			ServiceInfo info = (ServiceInfo)msg.obj;
			
			if (resolveDevice(info.getInet4Address(), info.getPort()) == null) {
				if (buildDevice(info) == null) {
					// When building from the queued info fails, fresh info is fetched by name
					// through the subclass and tried one more time; no further retry is queued.
					info = getServiceInfo(info.getName());
					if (info != null) {
						buildDevice(info);
					}
				}
			}
		}
	};

	private static final String loggerName = "com.telleto.vivid.devices.h";
	private static final Logger logger = Logger.getLogger(loggerName);

	public JmDnsDevice(String name) {
		super(name);
		// The logger is static, so each construction resets it to SEVERE; at that level the info
		// calls here log nothing and the check before JmDNS.create skips the console handler.
		logger.setLevel(Level.SEVERE);
	}

	private static WifiManager.MulticastLock multicastLock;

	private static JmDNS jmDns;
	
	protected static JmDNS getJmDns() {
		return jmDns;
	}

	protected abstract Device createDevice(String friendlyName, InetAddress addr, int port, ServiceInfo info);
	
	/**
	 * Returns null both when no URL can be built from the address and port and when no device is
	 * registered under that URL.
	 */
	protected Device resolveDevice(Inet4Address addr, int port) {
		URL url = buildUrl(addr, port);
		if (url == null)
			return null;
		
		return getRegisteredDevice(url.toString());
	}

	@Override
	public void stop() {
		super.stop();
		if (jmDns != null) {
			logger.info("Starting jmDNS shutdown.");
			try {
				jmDns.unregisterAllServices();
				jmDns.close();
				// Cleared only after close succeeds; on an IOException the instance stays set, and
				// the next attach just adds listeners to it.
				jmDns = null;
			}
			catch (IOException ex) {
				logError(ex);
			}
			logger.info("jmDNS shutdown completed.");
		}

		if (multicastLock != null) {
			logger.info("Releasing Mutlicast Lock...");
			multicastLock.release();
			multicastLock = null;
		}
	}

	@Override
	public void attach(DeviceListener listener) {
		super.attach(listener);
		context = listener.getContext();
		// Discovery is started once per process; a later attach adds its listener for its own
		// service types to it.
		if (jmDns != null) {
			for (String serviceType : getServiceTypes()) {
				jmDns.addServiceListener(serviceType, this);
			}
			return;
		}
		logger.info("Starting jmDNS.");
		try {
			WifiManager wifiManager = (WifiManager)listener.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			
			// The lock is held before JmDNS is created so multicast replies reach the socket; stop
			// releases it. One still held from an attach whose JmDNS failed is kept.
			if (multicastLock == null) {
				multicastLock = wifiManager.createMulticastLock("mydebuginfo");
				multicastLock.acquire();
			}
			
			// Level INFO is 800 and SEVERE is 1000, so with the constructor's level this is false
			// and JmDNS's own logging stays untouched.
			if (logger.getLevel().intValue() <= Level.INFO.intValue()) {
				Logger lg = Logger.getLogger(JmDNS.class.getName());
				ConsoleHandler ch = new ConsoleHandler();
			    lg.addHandler(ch);
				lg.setLevel(Level.FINER);
				ch.setLevel(Level.FINER);
			}
			
			jmDns = JmDNS.create();

			for (String serviceType : getServiceTypes()) {
				getJmDns().addServiceListener(serviceType, this);
			}
		}
		catch (Exception ex) {
			logger.severe(ex.getMessage());
			logError(ex);
		}
	}

	/**
	 * With no types, a subclass that does not override this registers no listener and refresh
	 * lists nothing.
	 */
	protected String[] getServiceTypes() {
		return new String[0];
	}

	@Override
	public void serviceAdded(ServiceEvent event) {
		String name = event.getName();
		logger.info("AP Service Added " + name);
		ServiceInfo serviceInfo = event.getInfo();
		if (!handleServiceInfo(serviceInfo))
			handler.sendMessageDelayed(Message.obtain(handler, -1,  event.getInfo()), 3000);
	}
	
	/**
	 * True means the service had an IPv4 address and was either already registered or passed to
	 * buildDevice, even if building returned null; false means null info, no IPv4 address, or an
	 * exception.
	 */
	protected boolean handleServiceInfo(ServiceInfo serviceInfo) {
		if (serviceInfo == null)
			return false;

		
		try {
			Inet4Address addr = serviceInfo.getInet4Address();
			if (addr == null)
				return false;

			if (resolveDevice(addr, serviceInfo.getPort()) == null) {
				buildDevice(serviceInfo);
			}
			return true;
		}
		catch (Exception ex) {
			logError(ex);
			return false;
		}
	}

	protected abstract ServiceInfo getServiceInfo(String name);

	protected Device buildDevice(ServiceInfo serviceInfo) {
		if (serviceInfo == null)
			return null;
		
		try {
			InetAddress addr;
			// The first listed address is preferred and may be IPv6, unlike the IPv4 address used
			// for lookups.
			if (serviceInfo.getInetAddresses().length > 0)
				addr = serviceInfo.getInetAddresses()[0];
			else
				addr = serviceInfo.getInetAddress();
			if (addr == null)
				return null;
	
			return createDevice(serviceInfo.getName(), addr, serviceInfo.getPort(), serviceInfo);
		}
		catch (Exception ex) {
			logError(ex);
			return null;
		}
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		String name = event.getName();
		logger.info("AP Service Removed " + name);
		ServiceInfo serviceInfo = event.getInfo();
		if (serviceInfo == null)
			return;

		// Removal matches by IPv4 address and port, the same key resolveDevice uses for additions.
		Device device = resolveDevice(serviceInfo.getInet4Address(), serviceInfo.getPort());
		if (device != null)
			getListener().removeDevice(this, device);
	}

	@Override
	public void serviceResolved(ServiceEvent event) {
		String name = event.getName();
		logger.info("AP Service Resolved " + name);
		ServiceInfo serviceInfo = event.getInfo();
		
		// Unlike serviceAdded, a failure here queues no retry.
		handleServiceInfo(serviceInfo);
	}
	@Override
	public void refresh() {
		try {
			super.refresh();
			if (jmDns == null)
				return;
			
			for (String serviceType : getServiceTypes()) {
				ServiceInfo[] serviceInfos = jmDns.list(serviceType);
				
				for (ServiceInfo serviceInfo : serviceInfos) {
					handleServiceInfo(serviceInfo);
				}
			}
		}
		catch (Exception ex) {
			// Errors are logged under the device name, so refresh does not throw to its caller.
			AppLog.error(name, ex);
		}
	}
}
