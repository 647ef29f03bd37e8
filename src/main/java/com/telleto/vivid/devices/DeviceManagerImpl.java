/*
 * Keeps one shared manager that discovers UPnP media renderers and servers through pluggable
 * finders, lists them in per-type adapters and chooses the active renderer. init attaches an
 * activity and context and registers a Wi-Fi receiver; search binds UpnpDeviceService, and once it
 * connects, startUpnpServices attaches every finder added through addFinder and restores saved
 * manual devices on a background thread. Finders report back through deviceAdded and removeDevice,
 * which update rootDevices, devicesByHost, the adapters on the UI thread and the callbacks. The
 * active renderer goes to a PlayToView controller and is announced to RendererListeners, and stop
 * and destroy undo these steps.
 */
package com.telleto.vivid.devices;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.telleto.AppLog;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.PlayToView;
import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.devices.upnp.UpnpDeviceService;
import com.telleto.vivid.mediaserver.MediaServerServiceImpl;
import com.telleto.vivid.views.ViewManagerImpl;

import java.net.Inet4Address;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.LocalDevice;

public class DeviceManagerImpl extends IntentService implements ServiceConnection, DeviceListener {

    public static interface RendererListener {
        void onRendererChanged(org.jupnp.model.meta.Device renderer);
    }

    /**
     * Type codes for AppLog; deviceAdded uses TYPE_RENDERER when the UPnP type is MediaRenderer
     * and TYPE_SERVER for every other type.
     */
    public static int TYPE_RENDERER = 1;
    public static int TYPE_SERVER = 2;
    public static int TYPE_ANY = 3;

    private static volatile DeviceManagerImpl instance;
    private final static Logger LOG = Logger.getLogger(DeviceListener.class.getName());
	/**
	 * Static, so it outlives destroy; while true, search asks an existing license to check itself.
	 */
	private static boolean firstRun = true;
	/**
	 * Static, so the last local server device seen by deviceAdded stays reachable across manager
	 * instances.
	 */
	private static org.jupnp.model.meta.Device localDevice;
    AndroidUpnpService upnpService;

    private Context context;
	private Activity activity;
    /**
     * Entries have the form finderName:ip:port and are stored as a set under the current Wi-Fi
     * SSID; restoreDevices replaces this set with the stored one.
     */
    HashSet<String> savedDevices = new HashSet<>();
    /**
     * Base URL of the renderer remembered for the current Wi-Fi network, loaded by search; a newly
     * found device with the same URL is selected again.
     */
    String selectedUrl;

    List<Device> devices = new ArrayList<>();
    List<org.jupnp.model.meta.Device> rootDevices = new ArrayList<>();
    HashMap<String,org.jupnp.model.meta.Device> devicesByHost = new HashMap<>();

	private NetworkReceiver wifiReceiver = new NetworkReceiver();
    private PlayToView rendererController;
    /**
     * Keyed by UPnP device type string such as MediaRenderer, so each adapter lists one kind of
     * device.
     */
    private HashMap<String,ArrayAdapter>adaptersByType = new HashMap<>();
    private org.jupnp.model.meta.Device activeRenderer;
    private List<RendererListener> listeners = new ArrayList<>();
    private boolean started = false;
	private boolean searching;
	private String searchTarget;
    /**
     * Set once the remembered renderer has been re-selected; after that a search target no longer
     * overrides the current renderer.
     */
    private boolean autoSelected = false;
    private List<DeviceCallback> callbacks = new ArrayList<>();

	/**
	 * Creates the singleton if needed and reattaches it; each call registers the Wi-Fi receiver
	 * again on the given context.
	 */
	public static DeviceManagerImpl init(Activity activity, Context context) {
		getInstance();
		instance.attach(activity, context);
		return instance;
	}

    public static void disableStartupSearch() {
           firstRun = false;
    }

	public static DeviceManagerImpl getInstance() {
		// Double-checked locking: the volatile field lets the unlocked first check see a fully
		// built instance, and the lock keeps two threads from creating two.
		if (instance == null) {
			synchronized (DeviceManagerImpl.class) {
				if (instance == null) {
					instance = new DeviceManagerImpl();
				}
			}
		}
		return instance;
	}

	/**
	 * Never creates an instance, so it returns null before init or after destroy.
	 */
	public static DeviceManagerImpl peekInstance() {
		return instance;
	}

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public org.jupnp.model.meta.Device getDevice(String host) {
        return devicesByHost.get(host);
    }

    public class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
					intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
				} else
					if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
						NetworkInfo networkInfo = intent.<NetworkInfo>getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
						if (networkInfo != null && networkInfo.isConnected()) {
							restart(true);
						}
					}
			} catch (Exception e) {
			}
		}
	}

	public DeviceManagerImpl() {
		super("DeviceManagerImpl");
	}

	public void attach(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
        // A new PlayToView is built on every attach, so the controller follows the newest
        // activity.
        rendererController = new PlayToView(activity,context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiReceiver, filter);
    }

    /**
     * Passing an adapter limits each device to that adapter when it is the one registered for the
     * device's type; with null, every root device goes to whatever adapter its type has.
     */
    public void refreshAdapters(final ArrayAdapter adapter) {
        for (final org.jupnp.model.meta.Device device : rootDevices) {
            if(activity!=null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addDeviceToAdapter(device,adapter);
                    }
                });
            } else addDeviceToAdapter(device,adapter);
        }
    }

    public void addListener(final RendererListener listener) {
          listeners.add(listener);
          // A listener added while a renderer is active is told about it at once on the UI thread,
          // so activity must be set.
          if(getActiveRenderer()!=null)
              activity.runOnUiThread(new Runnable() {@Override public void run() {
                  listener.onRendererChanged(DeviceManagerImpl.this.getActiveRenderer());
              }});
    }

    @Override
    public void addFinder(Device device) {
          devices.add(device);
    }

    public void registerDevice(Device device, String name, Inet4Address host, int port, boolean save) {

        try {
            // For a finder named Tv and no given name, the device is called "Tv Device".
            if(name==null||name.length()==0) name = device.getName()+" Device";

            device.addManualDevice(name, host, port);

            if(save) {
                final String url = device.getName() + ":" + host.toString().substring(1) + ":" + port;
                savedDevices.add(url);
                getVividApp().savePrefStringSet(MediaUtils.getWifiSsid(context),savedDevices);

                // The display name is stored under the entry itself, which is how restoreDevices
                // finds it again.
                getVividApp().savePrefString(url, name);
            }

        } catch (Exception e) {
            AppLog.log("DeviceManager", e);
        }

    }

    @Override public void deviceAdded(Device device, final org.jupnp.model.meta.Device remoteDevice) {
        try {
            int type = remoteDevice.getType().getType().equals("MediaRenderer") ? TYPE_RENDERER : TYPE_SERVER;
            AppLog.log("DeviceManager", "deviceAdded", remoteDevice.getDisplayString(), type);

            if(type==TYPE_SERVER) {

                   // The local device is recorded before the manufacturer filter below, so it is
                   // kept even when that filter drops it from the lists.
                   if(remoteDevice instanceof LocalDevice)
                       localDevice = remoteDevice;
                   DeviceDetails details = remoteDevice.getDetails();
                    // A server whose manufacturer equals the manufacturer_name string, ignoring
                    // case, is not indexed, listed or passed to callbacks.
                    if(details!=null&&details.getManufacturerDetails()!=null&&
                       details.getManufacturerDetails().getManufacturer()!=null&&
                               context.getString(R.string.manufacturer_name).equalsIgnoreCase(details.getManufacturerDetails().getManufacturer()))
                        return;
            }

            rootDevices.add(remoteDevice);

            URL url = MediaUtils.getDeviceBaseUrl(remoteDevice);

            // Keyed by host only, so a later device on the same host replaces the earlier entry.
            if(url!= null) devicesByHost.put(url.getHost().toString(),remoteDevice);

            addDeviceToAdapter(remoteDevice, null);

            // Callbacks run on the calling thread and may fire before the adapter update posted
            // above has run.
            for (DeviceCallback callback : callbacks) {
                callback.onDeviceAdded(remoteDevice);
            }

        } catch (Exception e) {
            AppLog.log("Device", e);
        }
    }

    @Override
    public void addCallback(DeviceCallback callback) {
        callbacks.add(callback);
    }

    /**
     * A null adapter unregisters the type; refreshAdapters then fills whatever adapters are
     * registered from the current root devices.
     */
    public void setAdapterFor(String type, ArrayAdapter adapters) {
            if (adapters == null)
                adaptersByType.remove(type);
            else {
                adaptersByType.put(type, adapters);
            }

         refreshAdapters(adapters);
    }

    void setUpnpService(final AndroidUpnpService upnpService) {
        LOG.info("UpnpService set to " + upnpService);
        this.upnpService = upnpService;
        // A running search ends once the service arrives, so the settings view's pending search is
        // cancelled and restart can go by upnpService alone.
        if(searching)
            ViewManagerImpl.getSettings().cancel();
        searching = false;
    }

    /**
     * how chooses the side effect: 0 saves the renderer's base URL to re-select on this Wi-Fi
     * network, 1 clears that saved URL and returns before listeners or a toast, and any other
     * value, such as the 2 from selectDevice, only switches and notifies.
     */
    public void setActiveRenderer(org.jupnp.model.meta.Device device, int how) {

        LOG.info("Setting active renderer to: " + device);
        // Assigned before the controller accepts it, so activeRenderer keeps the new device even
        // when setRenderer reports failure.
        activeRenderer = device;
        boolean success;

        if (activeRenderer != null) {
            AppLog.log("DeviceManager", "activeRenderer", device.getDisplayString());
            Service transport = this.activeRenderer.findService(new UDAServiceType("AVTransport"));
            // A non-null renderer needs a connected UPnP service, because the control point comes
            // from it.
            rendererController.setControlPoint(getUpnpService().getControlPoint());
            success = rendererController.setRenderer(this.activeRenderer, transport);
            if(how==1) {
                clearSavedRenderer();
                return;
            }
        } else {
            success = rendererController.setRenderer(null,null);
        }

        if(!success) {
            LOG.warning("setting active renderer failed");
            return;
        }

        notifyActiveRendererChanged();

		if (activeRenderer != null) {
			showToast(context.getString(R.string.message_active_device) + MediaUtils.getDisplayName(activeRenderer));

			if (how==0) {
                final URL url = MediaUtils.getDeviceBaseUrl(activeRenderer);
                // The key is the SSID followed by "Device"; search reads it and clearSavedRenderer
                // removes it.
                String pref = MediaUtils.getWifiSsid(context)+"Device";
                if (url != null) {
                    getVividApp().savePrefString(pref, url.toString());
                }
			}
		}

	}

	void addDeviceToAdapter(final org.jupnp.model.meta.Device device, final ArrayAdapter arrayAdapter) {
        LOG.info("deviceAdded: " + device.getDisplayString());
        final String type = device.getType().getType();
        final boolean renderer = device.getType().getType().equals("MediaRenderer");
        Runnable runnable = new Runnable() {@Override public void run() {
            ArrayAdapter adapter = getAdapter(type);
            // When called for one adapter, devices whose type maps to another adapter are skipped.
            if (arrayAdapter!=null&&adapter!=arrayAdapter) return;
            if (adapter!=null) {
                if (renderer) {
                    Service service = device.findService(new UDAServiceType("AVTransport"));
                    if (service!=null&&service.hasActions()) {
                        // Only renderers whose AVTransport service has actions qualify. With no
                        // active renderer the first one wins; before auto-selection a name match
                        // on searchTarget takes over; otherwise only the device whose URL equals
                        // selectedUrl is selected, which sets autoSelected.
                        if (activeRenderer==null||
                                (!autoSelected&&searchTarget!=null&&matchesName(device,searchTarget)))
                            selectDevice(device);
                        else
                          if(isSelectedDevice(device)) {
                            selectDevice(device);
                            autoSelected=true;
                          }
                    }
                }

                // A device already listed, by equals, is removed and reinserted at the same
                // position so the view redraws it without changing order; a new one is appended.
                int position = adapter.getPosition(device);
                if (position >= 0) {
                    adapter.remove(device);
                    adapter.insert(device, position);
                } else {
                     adapter.add(device);
                }
            }
        }};

        if(activity!=null) {
            activity.runOnUiThread(runnable);
        } else runnable.run();
    }

	public void search(boolean force) {
		// force skips the connectivity check, as restart does after a network change.
		if (!force && !MediaUtils.isNetworkConnected(context)) {
			ViewManagerImpl.getSettings().cancel();
			LOG.warning("No network");
			return;
		}
        LOG.info("Starting");
		searching = true;

		if (firstRun&&getVividApp().getLicense()!=null) {
			getVividApp().getLicense().check(activity);
		}

		final String id = MediaUtils.getWifiSsid(context);
		// Without an SSID nothing is bound, so no discovery starts and selectedUrl keeps its
		// previous value.
		if (id!=null) {
			String msg = String.format(context.getString(R.string.toast_searching_lan), id);
			Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
			getContext().bindService(new Intent(getContext(), UpnpDeviceService.class),this,Context.BIND_AUTO_CREATE);

            selectedUrl = getVividApp().getPref(MediaUtils.getWifiSsid(context) + "Device");
		}
	}

    public boolean isSelectedDevice(org.jupnp.model.meta.Device renderer) {
        try {
             final URL url = MediaUtils.getDeviceBaseUrl(renderer);
            // Compares full base URL strings, ignoring case; any error counts as no match.
            if(url!=null&&this.selectedUrl!=null&&url.toString().equalsIgnoreCase(this.selectedUrl))
                return true;
        } catch (Exception e) {
            AppLog.log("Device", e);
        }
        return false;
    }

    /**
     * Case-sensitive substring match, first on the display string, then on the model name; any
     * missing detail gives false.
     */
    boolean matchesName(org.jupnp.model.meta.Device device, String searchTarget) {
        if(device==null) return false;
        if(device.getDisplayString().contains(searchTarget))return true;
        if(device.getDetails()==null) return false;
        if(device.getDetails().getModelDetails()==null) return false;
        if(device.getDetails().getModelDetails().getModelName()==null) return false;
        return device.getDetails().getModelDetails().getModelName().contains(searchTarget);
    }

    Device findDeviceByName(String devName) {
        for(Device device : devices)
            if(device.getName().equalsIgnoreCase(devName))return device;
        return null;
    }

	@Override
	public AndroidUpnpService getUpnpService() {
		return upnpService;
	}

	public void removeListener(RendererListener listener) {
         listeners.remove(listener);
    }

	@Override public void removeDevice(Device device,final org.jupnp.model.meta.Device remoteDevice) {
        LOG.info("deviceRemoved: " + remoteDevice.getDisplayString());
            final URL url = MediaUtils.getDeviceBaseUrl(remoteDevice);
            // Only when the host's entry is this device, not another one on the same host.
            if(url!=null&&remoteDevice.equals(devicesByHost.get(url.getHost().toString()))) devicesByHost.remove(url.getHost().toString());

             // rootDevices changes at once, while adapter changes are posted to the UI thread
             // below.
             rootDevices.remove(remoteDevice);

            Runnable runnable = new Runnable() {@Override public void run() {
                ArrayAdapter adapter = getAdapter(remoteDevice.getType().getType());
                if(adapter!=null) adapter.remove(remoteDevice);
                // When the active renderer disappears, the first remaining listed device with an
                // AVTransport service replaces it, or null if none, through selectDevice, so the
                // saved preference is left alone.
                if(remoteDevice==getActiveRenderer()) {
                    org.jupnp.model.meta.Device replacement = null;
                    if(adapter!=null) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            org.jupnp.model.meta.Device candidate = (org.jupnp.model.meta.Device) adapter.getItem(i);
                            if (candidate.findService(new UDAServiceType("AVTransport")) != null) {
                                replacement = candidate;
                                break;
                            }
                        }
                    }

                    selectDevice(replacement);
                }
            }};

        if(activity!=null) {
            activity.runOnUiThread(runnable);
        } else runnable.run();

        for (DeviceCallback callback : callbacks) {
             callback.onDeviceRemoved(remoteDevice);
        }

    }

    public void selectDevice(org.jupnp.model.meta.Device renderer) {
        setActiveRenderer(renderer,2);
    }

	public void restart(boolean force) {

		LOG.info("Restarting");

		// Runs when idle with no service, or whenever forced: the renderer is cleared, a search
		// starts without the network check, and refreshDevices acts only if a service is already
		// connected.
		if ((searching == false && upnpService == null) || force) {
			selectDevice(null);
			search(true);
			refreshDevices();
		}
	}

    @Override
    public List<org.jupnp.model.meta.Device> getRootDevices() {
        // Returns the live list, so callers see and affect later changes.
        return rootDevices;
    }

    public void logDeviceAdded(String local) {
        AppLog.log("DeviceManager","deviceAdded",local,TYPE_ANY);
    }

    public void setSearchTarget(String searchTarget) {
        this.searchTarget = searchTarget;
    }

    public void setSelectedUrl(String selectedUrl) {
        this.selectedUrl = selectedUrl;
    }

    public ArrayAdapter getAdapter(String type) {
        return adaptersByType.get(type);
    }

    public List<Device> getDeviceList() {
        return devices;
    }

    public void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public VividApp getVividApp() {
        return (VividApp) context.getApplicationContext();
    }

    public boolean isSearchReady() {
        // With no license object, searching is always allowed.
        if(getVividApp().getLicense()!=null)
            return getVividApp().getLicense().isValid();
        return true;
    }

    public org.jupnp.model.meta.Device getLocalDevice() {
        return localDevice;
    }

    /**
     * restore
     */
    void restoreDevices() {
        try {
            savedDevices = (HashSet) getVividApp().getPrefStringSet(MediaUtils.getWifiSsid(context));

            for(String row: savedDevices) {
                String attr[] = row.split(":");

                if(attr.length<3) continue;

                Device device = findDeviceByName(attr[0]);
                if(device==null) continue;

                 Inet4Address host = null;
                 try {
                     String ipAdrs = attr[1];
                     if(ipAdrs.startsWith("/")) ipAdrs = ipAdrs.substring(1);
                     host = (Inet4Address) Inet4Address.getByName(ipAdrs);
                 } catch (UnknownHostException e) {
                    e.printStackTrace();
                 }
                if(host==null) continue;
                // The finder's default port stays when the stored port is not a number.
                int port = device.getPort();
                try {
                    port = Integer.parseInt(attr[2]);
                } catch (Exception ignored){}

                String pref = getVividApp().getPref(row);
                if(pref==null) pref = device.getName()+ " Device";
                // save is false so restoring does not write the entry back.
                registerDevice(device,pref,host,port,false);

            }
        }catch (Exception ex) {
            AppLog.log("Device",ex);
        }
    }

    public void clearSavedRenderer() {
           String pref = MediaUtils.getWifiSsid(context)+"Device";
           getVividApp().removePref(pref);
    }

    void startUpnpServices() {
        // Runs off the UI thread; finders are attached first because restoreDevices registers
        // manual devices through them.
        new AsyncTask(){
            protected Void startServices(Context... params) {
                try {

                    for (Device device : devices)
                        device.attach(DeviceManagerImpl.this);
                        // started gates pause and resume, which reach the finders only after they
                        // are attached.
                        started = true;
                    // The media server starts only when ViewManagerImpl reports not enabled; stop
                    // uses the same condition to stop it.
                    if (!ViewManagerImpl.isEnabled()) {
                        LOG.info("Starting MediaServer Service");
                        Context context = params[0];
                        context.startService(new Intent(context, MediaServerServiceImpl.class));
                    }

                    restoreDevices();
                } catch (Exception ex) {
                     AppLog.log("DeviceManager",ex);
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return startServices((Context[])objects);
            }

        }.execute(new Context[]{context});
    }

    public void startSearch() {
        search(false);
    }

    public void refreshDevices() {
        LOG.info("Refreshing");
        if (upnpService == null) {
            return;
        }
        // Only the root list is cleared; adapters keep their entries until finders report devices
        // again and deviceAdded replaces or re-adds each one.
        rootDevices.clear();
        for (Device device : devices) {
            device.refresh();
        }
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		try {
			// The worker only makes sure the singleton exists; errors are ignored.
			getInstance();
		} catch (Exception ex) {
		}
	}

    @Override public void onServiceConnected(ComponentName className, IBinder service) {
        LOG.info("upnpService connected");
        // The service is stored before the finders start, since they reach it through
        // getUpnpService.
        setUpnpService(( AndroidUpnpService) service);
        startUpnpServices();
    }


    @Override public void onServiceDisconnected(final ComponentName className) {
          LOG.info("upnpService disconnected");
          upnpService = null;
    }

	public void pause() {
        LOG.info("Pausing");
        if (started)
            for (Device device : devices)
                device.pause();
    }

    public void resume() {
        LOG.info("Resuming");
        if (started)
            for (Device device : devices)
                device.resume();
    }

    public void stop() {
        LOG.info("Stopping");
        try {
            // Order: finders, renderer, license, then both services and the binding; an exception
            // at any step skips the rest.
            for (Device device : devices)
                device.stop();

            started = false;
            selectDevice(null);
            VividApp app = getVividApp();

            if(app.getLicense()!=null) {
                app.getLicense().release();
                app.setLicense(null);
            }

            if(!ViewManagerImpl.isEnabled())
                  context.stopService(new Intent(context,MediaServerServiceImpl.class));
            context.stopService(new Intent(context,UpnpDeviceService.class));
            getContext().unbindService(this);

        } catch (Exception ex) {ex.printStackTrace();}
	}

    public void notifyActiveRendererChanged() {
        for (final DeviceManagerImpl.RendererListener listener : listeners) {
			 // Each listener reads activeRenderer when its runnable runs, so it sees the latest
			 // value; an activity is required.
			 activity.runOnUiThread(new Runnable(){ @Override public void run() {
                listener.onRendererChanged(activeRenderer);
            }});
		}
    }

    public PlayToView getRendererController() {
        return rendererController;
    }

    public org.jupnp.model.meta.Device getActiveRenderer() {
        return activeRenderer;
    }

    public void destroy() {
        LOG.info("Destroying");
        // Undoes attach before stopping; clearing instance lets the next getInstance build a new
        // manager.
        context.unregisterReceiver(wifiReceiver);
        listeners.clear();
        if(rendererController!=null)
           rendererController.dismiss();
        stop();
        instance = null;
    }

}
