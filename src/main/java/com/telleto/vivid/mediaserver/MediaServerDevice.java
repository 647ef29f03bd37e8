package com.telleto.vivid.mediaserver;

import android.content.Context;
import android.os.Build;

import com.telleto.vivid.R;
import com.telleto.vivid.browse.ContainerLoadListener;
import com.telleto.vivid.devices.DeviceDescriptionReader;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.devices.ServiceInstanceFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.b.a.d.d.e;
import org.b.a.d.d.f;
import org.b.a.d.d.g;
import org.b.a.d.d.i;
import org.b.a.d.d.j;
import org.b.a.d.h.ab;
import org.b.a.d.h.ae;
import org.b.a.d.h.h;
import org.b.a.d.n;
import org.b.a.g.e.o;
import org.b.a.g.e.p;

/**
 * Builds the description of the media server this app publishes: its device type, the details
 * shown to clients, and three services, all under the one fixed udn.
 */
public class MediaServerDevice {
	
	private final static Logger logger = Logger.getLogger(MediaServerDevice.class.getName());
	
	protected final Context context;
	protected final ContainerLoadListener library;
	protected final String serverName;
	
	protected final ae udn;
	
	public MediaServerDevice(Context context, ContainerLoadListener library) {
		// Only SEVERE messages from this logger are emitted, so the info line for each client
		// User-Agent is suppressed unless this level is changed.
		logger.setLevel(Level.SEVERE);
		
		this.context = context;
		this.library = library;
		
		serverName = context.getString(R.string.media_server_name) + ": " + Build.MANUFACTURER + " " + Build.MODEL;
		// A fixed literal, so the server keeps the same identity across restarts and on every
		// phone running the app; clients that remember devices by it see a single server.
		udn = new ae("3472cab0-5954-11e3-949a-0800200c9a66");
	}

	public g createDevice(f identity)
			throws n {

		// Each call builds new detail objects and new service factories; only udn is shared
		// between the devices returned.
		ab type = new ab("MediaServer", 1);

		org.b.a.d.d.d details = new org.b.a.d.d.d(
				serverName,
				new i(
					context.getString(R.string.manufacturer_name),
					context.getString(R.string.website)
				),
				new j(
					serverName,
					context.getString(R.string.media_server_desc),
					"12"
				),
				new org.b.a.d.h.i[]{
					new org.b.a.d.h.i("DMS", org.b.a.d.h.i.a_2.V1_5),
					new org.b.a.d.h.i("M-DMS", org.b.a.d.h.i.a_2.V1_5)
				},
				new h(new String[0])
		);
		
		// Alternate details with their own friendly name, model name and model number; they are
		// served only to clients matched by userAgentMatchingDetails.
		org.b.a.d.d.d detailsXbox = new org.b.a.d.d.d(
				context.getString(R.string.app_name) + " (" + Build.MANUFACTURER + " " + Build.MODEL + "): 1 : Windows Media Connect",
				new i(
					context.getString(R.string.manufacturer_name),
					context.getString(R.string.website)
				),
				new j(
					"Windows Media Connect",
					context.getString(R.string.media_server_desc),
					"12.0"
				),
				new org.b.a.d.h.i[]{
					new org.b.a.d.h.i("DMS", org.b.a.d.h.i.a_2.V1_5),
					new org.b.a.d.h.i("M-DMS", org.b.a.d.h.i.a_2.V1_5)
				},
				new h(new String[0])
		);
		
		Map<org.b.a.d.e.c_2.a_2, org.b.a.d.d.d> userAgentMatchingDetails = new HashMap<>();
		// A request whose User-Agent header matches this entry receives detailsXbox; every other
		// request falls back to details.
		userAgentMatchingDetails.put(new org.b.a.d.e.c_2.a_2("User-Agent", "Xbox.*"), detailsXbox);
		
		org.b.a.d.e.c_2 detailsProvider = new org.b.a.d.e.c_2(details, userAgentMatchingDetails) {
			@Override
			public org.b.a.d.d.d provide(org.b.a.d.e.d request) {
				// With no request there is no header to match, so the default details are
				// returned.
				if(request == null) {
					return super.getDefaultDeviceDetails();
				} else {
					String ua = request.getRequestHeaders().getFirstHeader("user-agent");
					if(ua != null && ua.length() > 0) {
						logger.info("Detected by: " + ua);
						// peekInstance may return null before the device manager exists; the check
						// keeps logging from throwing while a description is served.
						if(DeviceManagerImpl.peekInstance() != null) {
							DeviceManagerImpl.peekInstance().logDeviceAdded(ua);
							
						}
					}
					// The choice between details and detailsXbox is left to the superclass, using
					// the map above.
					return super.provide(request);
				}
			}
		};

		org.b.a.d.d.h resourceService = new DeviceDescriptionReader().read(MediaContentDirectory.class);
		// Each time the factory asks for an instance, a new MediaContentDirectory is built around
		// the current library.
		resourceService.setManager(new ServiceInstanceFactory(resourceService, null) {
			@Override
			protected Object createServiceInstance() {
				return this.createService();
			}

			protected MediaContentDirectory createService() {
				return new MediaContentDirectory(MediaServerDevice.this.getLibrary());
			}
		});

		// These entries are the only formats this server advertises; each pairs an http-get MIME
		// type with its profile parameters, so a new format needs its own entry here.
		p protocols = new p(
				new o("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000"),
				new o("http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00d00000000000000000000000000000"),
				new o("http-get:*:image/gif:DLNA.ORG_PN=GIF_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00d00000000000000000000000000000"),
				new o("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new o("http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new o("http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=11;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new o("http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new o("http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_EU_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=8d700000000000000000000000000000"),
				new o("http-get:*:video/avi:DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new o("http-get:*:video/3gpp:DLNA.ORG_PN=AMR_3GPP;DLNA.ORG_OP=11;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new o("http-get:*:video/quicktime:DLNA.ORG_PN=QUICKTIME;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new o("http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=11;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new o("http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_NA_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=8d700000000000000000000000000000"),
				new o("http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_KO_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=8d700000000000000000000000000000"),
				new o("http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_JP_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=8d700000000000000000000000000000")
		);

		org.b.a.d.d.h connectionManagerService = new DeviceDescriptionReader().read(org.b.a.g.b.c_2.class);
		connectionManagerService.setManager(new ServiceInstanceFactory(connectionManagerService, org.b.a.g.b.c_2.class) {
			@Override
			protected Object createServiceInstance() {
				return this.createService();
			}

			protected org.b.a.g.b.c_2 createService() {
				// The protocol list above is passed in here; this is the only place it is used.
				return new org.b.a.g.b.c_2(protocols, null);
			}
		});

		org.b.a.d.d.h callbackService = new DeviceDescriptionReader().read(Callback.class);
		// There is no override, so Callback instances come from the factory's default creation for
		// Callback.class.
		callbackService.setManager(new ServiceInstanceFactory<Callback>(callbackService, Callback.class));

		return new g(
				new e(udn),
				type,
				detailsProvider,
				identity,
				new org.b.a.d.d.h[]{connectionManagerService, resourceService, callbackService});
	}

	public ae getUdn() {
		return udn;
	}

	public ContainerLoadListener getLibrary() {
		return library;
	}
}
