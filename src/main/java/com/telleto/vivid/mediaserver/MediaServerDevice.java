/*
 * Builds a jUPnP LocalDevice that advertises a UPnP MediaServer (version 1) with a connection
 * manager, a content directory and a callback service. The constructor fixes the friendly name and
 * a constant UDN. createDevice then assembles default device details and a header-matched variant
 * for clients whose User-Agent starts with "Xbox". Each service's instances come from a
 * ServiceInstanceFactory. The content directory factory builds each MediaContentDirectory around
 * the library given to the constructor, read back through getLibrary.
 */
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

import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.DLNACaps;
import org.jupnp.model.ValidationException;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.profile.HeaderDeviceDetailsProvider;
import org.jupnp.model.profile.RemoteClientInfo;
import org.jupnp.model.types.DLNADoc;
import org.jupnp.support.connectionmanager.ConnectionManagerService;

public class MediaServerDevice {
	
	private final static Logger logger = Logger.getLogger(MediaServerDevice.class.getName());
	
	protected final Context context;
	protected final ContainerLoadListener library;
	protected final String serverName;
	
	protected final UDN udn;
	
	public MediaServerDevice(Context context, ContainerLoadListener library) {
		// The logger is static, so raising its level to SEVERE here affects every instance, and
		// the info call in provide is suppressed.
		logger.setLevel(Level.SEVERE);
		
		this.context = context;
		this.library = library;
		
		// The name joins the media_server_name resource, ": ", Build.MANUFACTURER, a space and
		// Build.MODEL. It is used as both the friendly name and the model name of the default
		// details.
		serverName = context.getString(R.string.media_server_name) + ": " + Build.MANUFACTURER + " " + Build.MODEL;
		// The UDN is a constant, so every instance on every run advertises the same device
		// identity.
		udn = new UDN("3472cab0-5954-11e3-949a-0800200c9a66");
	}

	public LocalDevice createDevice(Icon icon)
			throws ValidationException {

		UDADeviceType type = new UDADeviceType("MediaServer", 1);

		// These are the default details: model number "12", DLNA documents DMS and M-DMS at
		// version 1.5, and empty DLNA capabilities.
		DeviceDetails details = new DeviceDetails(
				serverName,
				new ManufacturerDetails(
					context.getString(R.string.manufacturer_name),
					context.getString(R.string.website)
				),
				new ModelDetails(
					serverName,
					context.getString(R.string.media_server_desc),
					"12"
				),
				new DLNADoc[]{
					new DLNADoc("DMS", DLNADoc.Version.V1_5),
					new DLNADoc("M-DMS", DLNADoc.Version.V1_5)
				},
				new DLNACaps(new String[0])
		);
		
		// These details are returned only to clients whose User-Agent matches the key below. The
		// friendly name is built from app_name, manufacturer and model, and the model name is
		// "Windows Media Connect" with number "12.0".
		DeviceDetails detailsXbox = new DeviceDetails(
				context.getString(R.string.app_name) + " (" + Build.MANUFACTURER + " " + Build.MODEL + "): 1 : Windows Media Connect",
				new ManufacturerDetails(
					context.getString(R.string.manufacturer_name),
					context.getString(R.string.website)
				),
				new ModelDetails(
					"Windows Media Connect",
					context.getString(R.string.media_server_desc),
					"12.0"
				),
				new DLNADoc[]{
					new DLNADoc("DMS", DLNADoc.Version.V1_5),
					new DLNADoc("M-DMS", DLNADoc.Version.V1_5)
				},
				new DLNACaps(new String[0])
		);
		
		Map<HeaderDeviceDetailsProvider.Key, DeviceDetails> userAgentMatchingDetails = new HashMap<>();
		// The key pairs a header name with a regular expression that is matched against that
		// header's value.
		userAgentMatchingDetails.put(new HeaderDeviceDetailsProvider.Key("User-Agent", "Xbox.*"), detailsXbox);
		
		HeaderDeviceDetailsProvider detailsProvider = new HeaderDeviceDetailsProvider(details, userAgentMatchingDetails) {
			@Override
			public DeviceDetails provide(RemoteClientInfo request) {
				// A null request has no client headers to match, so it gets the default details.
				if(request == null) {
					return super.getDefaultDeviceDetails();
				} else {
					String ua = request.getRequestHeaders().getFirstHeader("user-agent");
					if(ua != null && ua.length() > 0) {
						logger.info("Detected by: " + ua);
						// peekInstance may return null when no device manager exists, in which
						// case the user agent is only logged.
						if(DeviceManagerImpl.peekInstance() != null) {
							DeviceManagerImpl.peekInstance().logDeviceAdded(ua);
							
						}
					}
					// The superclass picks the Xbox details on a User-Agent match and the defaults
					// otherwise.
					return super.provide(request);
				}
			}
		};

		// The service metadata is read from the annotated MediaContentDirectory class.
		LocalService contentDirectoryService = new DeviceDescriptionReader().read(MediaContentDirectory.class);
		contentDirectoryService.setManager(new ServiceInstanceFactory(contentDirectoryService, null) {
			@Override
			protected Object createServiceInstance() {
				// createServiceInstance is overridden so that each instance is built with the
				// library instead of relying on the null class given to the factory.
				return this.createService();
			}

			protected MediaContentDirectory createService() {
				return new MediaContentDirectory(MediaServerDevice.this.getLibrary());
			}
		});

		// These are the formats the connection manager reports: JPEG, PNG and GIF images; MP3, AAC
		// and WMA audio; and MP4, MPEG-TS, AVI, 3GPP, QuickTime and WMV video, all served over
		// http-get.
		ProtocolInfos protocols = new ProtocolInfos(
				new ProtocolInfo("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000"),
				new ProtocolInfo("http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00d00000000000000000000000000000"),
				new ProtocolInfo("http-get:*:image/gif:DLNA.ORG_PN=GIF_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00d00000000000000000000000000000"),
				new ProtocolInfo("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new ProtocolInfo("http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new ProtocolInfo("http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=11;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new ProtocolInfo("http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new ProtocolInfo("http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_EU_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=8d700000000000000000000000000000"),
				new ProtocolInfo("http-get:*:video/avi:DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new ProtocolInfo("http-get:*:video/3gpp:DLNA.ORG_PN=AMR_3GPP;DLNA.ORG_OP=11;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new ProtocolInfo("http-get:*:video/quicktime:DLNA.ORG_PN=QUICKTIME;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new ProtocolInfo("http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=11;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
				new ProtocolInfo("http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_NA_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=8d700000000000000000000000000000"),
				new ProtocolInfo("http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_KO_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=8d700000000000000000000000000000"),
				new ProtocolInfo("http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_JP_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=8d700000000000000000000000000000")
		);

		LocalService connectionManagerService = new DeviceDescriptionReader().read(ConnectionManagerService.class);
		connectionManagerService.setManager(new ServiceInstanceFactory(connectionManagerService, ConnectionManagerService.class) {
			@Override
			protected Object createServiceInstance() {
				return this.createService();
			}

			protected ConnectionManagerService createService() {
				// The protocols are passed as the source list and null as the sink list, so the
				// connection manager only offers content.
				return new ConnectionManagerService(protocols, null);
			}
		});

		LocalService callbackService = new DeviceDescriptionReader().read(Callback.class);
		// The callback service uses the factory as is, with no override.
		callbackService.setManager(new ServiceInstanceFactory<Callback>(callbackService, Callback.class));

		// LocalDevice validates its arguments and may throw ValidationException, which
		// createDevice passes on to the caller.
		return new LocalDevice(
				new DeviceIdentity(udn),
				type,
				detailsProvider,
				icon,
				new LocalService[]{connectionManagerService, contentDirectoryService, callbackService});
	}

	public UDN getUdn() {
		return udn;
	}

	public ContainerLoadListener getLibrary() {
		return library;
	}
}
