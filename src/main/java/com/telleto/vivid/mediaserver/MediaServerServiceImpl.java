/*
 * Runs an Android bound service that publishes the app's media as a DLNA media server. onCreate
 * binds to the HTTP server service. When that connects, HttpServerConnection creates the content
 * handler, installs handlers for the socket, content, thumbnail, asset and proxy paths, and then
 * binds to the UPnP service. That UPnP connection registers a MediaServerDevice and acquires a
 * Wi-Fi lock for it. Teardown runs the other way round: onDestroy releases the lock, and
 * prepareUnbind unregisters the device, unbinds UPnP, stops the content handler and removes the
 * path handlers before the HTTP service is unbound.
 */
package com.telleto.vivid.mediaserver;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.telleto.AppLog;
import com.telleto.vivid.R;
import com.telleto.vivid.android.HostAddressProvider;
import com.telleto.vivid.android.WifiAdapter;
import com.telleto.vivid.android.httpserver.DlnaHttpHandler;
import com.telleto.vivid.android.httpserver.HttpServer;
import com.telleto.vivid.android.httpserver.HttpServerServiceImpl;
import com.telleto.vivid.android.httpserver.SocketRequestHandler;
import com.telleto.vivid.browse.ItemClass;
import com.telleto.vivid.browse.ItemFilter;
import com.telleto.vivid.browse.MediaContainer;
import com.telleto.vivid.devices.upnp.UpnpDeviceService;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.protocol.HttpRequestHandler;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.util.URIUtil;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.DiscoveryOptions;

/**
 * This service provides an HTTP and DLNA media server service.
 *
 */
public class MediaServerServiceImpl extends Service {
    /**
     * The logger is named after MediaServerApi, not this class; the constructor sets its level to
     * FINE.
     */
    private static final Logger logger = Logger.getLogger(MediaServerApi.class.getName());

    /**
     * Created in onCreate; onDestroy checks it for null in case creation never happened.
     */
    protected HttpServerConnection httpServerConnection;
    private WifiManager.WifiLock wifiLock;
    private boolean wifiLockHeld = false;
    
    /**
     * Handed to every client that binds; it adds nothing to Binder beyond the MediaServerApi type.
     */
    protected class MediaServerBinder extends Binder implements MediaServerApi {

    }
        
    protected MediaServerBinder binder;

    public MediaServerServiceImpl() {
        this.binder = new MediaServerBinder();
        logger.setLevel(Level.FINE);
    }    

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
        
    @Override
    public void onCreate() {
        super.onCreate();
        
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        
        // The Wi-Fi adapter supplies the host address used in every absolute URL the content
        // mapper builds.
        httpServerConnection = new HttpServerConnection(this, new WifiAdapter(wifiMgr));
        // The lock is only created here; it is acquired when the device is registered with UPnP.
        wifiLock = wifiMgr.createWifiLock(this.getString(R.string.app_name));
        // A device registered again after the UPnP service reconnects acquires it again, and one
        // release frees it.
        wifiLock.setReferenceCounted(false);
        logger.info("Binding to content HTTP server service");
        // Bound through the application context, so onDestroy must unbind through that same
        // context; BIND_AUTO_CREATE starts the HTTP service if it is not running.
        getApplicationContext().bindService(
                new Intent(this, HttpServerServiceImpl.class),
                httpServerConnection,
                BIND_AUTO_CREATE | BIND_IMPORTANT | BIND_ADJUST_WITH_ACTIVITY);
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flag is set only after a successful registration, so a WifiLock that was never
        // acquired, or already released, is not released here.
        if (wifiLockHeld) {
            wifiLockHeld = false;
            wifiLock.release();
        }
        
        if (httpServerConnection != null) {
            logger.info("Unbinding from HTTP server service");
            // The device is unregistered and the handlers removed while the HTTP server is still
            // reachable through the connection, before the binding goes away.
            httpServerConnection.prepareUnbind();
            
            getApplicationContext().unbindService(httpServerConnection);
        }

        
    }    
    
    /**
     * Registers one MediaServerDevice once the UPnP service is bound and removes it again on
     * request; the service reference is dropped when the binding is lost.
     */
    class UpnpConnection implements ServiceConnection {
        protected final MediaServerDevice mediaServerDevice;
        protected AndroidUpnpService upnpService;

        HttpServerConnection httpConnection;
        
        UpnpConnection(HttpServerConnection httpConnection, MediaServerDevice mediaServerDevice) {                
            this.httpConnection = httpConnection;   
            this.mediaServerDevice = mediaServerDevice;            
        }
        
        public void unregisterDevice() {
            // Does nothing while the service is not connected; the device is removed by its UDN.
            if (upnpService != null)
                upnpService.getRegistry().removeDevice(mediaServerDevice.getUdn());
        }
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            upnpService = (AndroidUpnpService) service;                           
            // A local device with the same UDN is looked up first, so a reconnect does not
            // register the device a second time.
            LocalDevice registeredDevice =
                    upnpService.getRegistry().getLocalDevice(mediaServerDevice.getUdn(), true);                  

            // A 48 by 48 PNG with a depth of 24; its data comes from the content handler's asset,
            // which exists only after the HTTP connection has created it.
            Icon icon = new Icon(
                    "image/png",
                    48, 48, 24,
                    "asset/icon48.png",
                    httpConnection.getContentHandler().getAsset("iconUrl"));
            
            if (registeredDevice == null) {
                try {
                    logger.info("Creating MediaServer device and registering with UPnP service");                    
                    // Acquired before registration, so the device is advertised with Wi-Fi held.
                    // If anything fails, the catch releases the lock and wifiLockHeld stays false.
                    wifiLock.acquire();
                    LocalDevice mediaServer = mediaServerDevice.createDevice(icon);                    
                    // DiscoveryOptions(true) marks the device as advertised on the network.
                    upnpService.getRegistry().addDevice(mediaServer, new DiscoveryOptions(true));
                    wifiLockHeld = true;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Creating or registering media server device failed", e);
                    wifiLock.release();
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            logger.info("onServiceDisconnected upnpService = null");
            upnpService = null;
        }
    };
    
    /**
     * Owns the HTTP side: the server binder, the handlers it installs, the UpnpConnection it
     * starts, and the mapping between item ids and URLs for the content store.
     */
    class HttpServerConnection implements ServiceConnection {
        protected HttpServer httpServer;
        protected HttpRequestHandler socketHandler;
        protected HttpRequestHandler proxyHandler;
        protected final HostAddressProvider hostAddressProvider;
        protected UpnpConnection upnpConnection;
        protected ItemClass contentHandler;

        Context context;
        
        // Implementation of the URL mapper for HTTP server and MediaStore
        ItemFilter mediaUrlMapper = new ItemFilter() {
            
            // Filled by mapPath and read by findContainer; a proxied URL is stored under its path
            // from /proxy/ onward.
            HashMap<String, MediaContainer> containers = new HashMap<String, MediaContainer>();
            
            @Override
            public String resolvePath(String path) {
                // A trailing /DLNA is stripped first, then the first matching prefix. Example:
                // /content/42/DLNA becomes /content/42 and then 42. A path with no known prefix
                // comes back with only the /DLNA suffix removed.
                if (path.endsWith("/DLNA"))
                    path = path.substring(0, path.length() - "/DLNA".length());
                
                int offset = -1;
                if (isThumbnailPath(path)) offset = "/thumbnail/".length();
                else if (isAssetPath(path)) offset = "/asset/".length();
                else if (isContentPath(path)) offset =  "/content/".length();               
                else if (isSocketPath(path)) offset = "/socket/".length();  
                else if (isProxyPath(path)) offset = "/proxy/".length();  
                else 
                    return path;                
                return path.substring(offset);
            }

            @Override
            public MediaContainer findContainer(String id) {
                if (StringUtils.isBlank(id))
                    return null;
                return containers.get(id);
            }
            
            @Override
            public void mapPath(String id, MediaContainer mediaContainer) {
                // Only an occurrence after index 0 is cut, so an absolute URL is stored under its
                // path from /proxy/ onward, while an id that already starts with /proxy/ is stored
                // as it is.
                if (id.indexOf("/proxy/")>0) {
                    containers.put(id.substring(id.indexOf("/proxy/")), mediaContainer);
                } else {
                    containers.put(id, mediaContainer);
                }
            }
            
            @Override
            public String getContentUrl(String itemId) {
                return createAbsoluteUrl("/content/", itemId);
            }

            @Override
            public String thumbnailUrlFor(String itemId) {
                return  createAbsoluteUrl("/thumbnail/", itemId);
            }
            @Override
            public String iconUrlFor(String itemId) {
                return createAbsoluteUrl("/asset/", itemId);
            }

            @Override
            public String urlFor(String itemId) {
                return createAbsoluteUrl("/proxy/", itemId);
            }
            
            @Override
            public boolean isThumbnailPath(String url) {
                return url.startsWith("/thumbnail/");
            }

            @Override
            public boolean isAssetPath(String path) {
                return path.startsWith("/asset/");
            }

            public boolean isContentPath(String url) {
                return url.startsWith("/content/");
            }                      

            public boolean isSocketPath(String url) {
                return url.startsWith("/socket/");
            }
            
            public boolean isProxyPath(String url) {
                return url.startsWith("/proxy/");
            }
        };
        
        HttpServerConnection(Context context, HostAddressProvider hostAddressProvider) {

            logger.fine("Creating MediaStore content");            
            this.hostAddressProvider = hostAddressProvider;
            this.context = context;        
        }
        
        public ItemClass getContentHandler() {
            return contentHandler;
        }
        
        /**
         * Creates an absolute URL to the local content.
         * 
         * <p>
         * This method requires the HTTP server, which is only available
         * after <code>onServiceConnected()</code> was called.
         * </p>
         * 
         * @param pathPrefix eg. /content/
         * @param id the id of the content
         */
        public String createAbsoluteUrl(String pathPrefix, String id) {
            // An empty or null id is only logged. The URL is still built and ends in the bare
            // prefix, or in the text null when the id is null.
            if (id == null || id.length() == 0)
                logger.severe("Invalid id for createAbsoluteURL");
            // Reads the port from the HTTP server, so this throws NullPointerException before
            // onServiceConnected or after a disconnect has cleared httpServer.
            URL absoluteUrl = URIUtil.createAbsoluteURL(
                    hostAddressProvider.getHostAddress(),
                    getHttpServer().getPort(),
                    URI.create(pathPrefix + id)
            );
            return absoluteUrl.toString();
        }

        
        public HttpServer getHttpServer() {
            return httpServer;
        }
        
        public void prepareUnbind() {
            logger.info("prepareUnbind()");
            // UPnP is taken down first, so the device stops being advertised before its content
            // handlers disappear. upnpConnection is set to null so that a second call skips this
            // block.
            if (upnpConnection != null) {
                logger.info("Unbinding from UPnP service");
                upnpConnection.unregisterDevice();          
                getApplicationContext().unbindService(upnpConnection);
                upnpConnection = null;
            }
            // contentHandler is set only when onServiceConnected got past the port check, so this
            // shows that the handlers were installed. The patterns must match the ones registered
            // below.
            if (httpServer != null && contentHandler != null) {
                contentHandler.stop();

                
                httpServer.removeHandler("/socket/*");
                httpServer.removeHandler("/content/*");
                httpServer.removeHandler("/thumbnail/*");
                httpServer.removeHandler("/asset/*");
                httpServer.removeHandler("/proxy/*");
            }
        }
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
            httpServer =(HttpServer) service;
            
            // A port of -1 stops setup here, leaving contentHandler null, so prepareUnbind skips
            // handler removal and no UPnP binding is made.
            if (httpServer.getPort() == -1) 
                return;
            
            logger.info("Binding to port: " + httpServer.getPort());
            // Started before any handler is registered. The same instance serves the content,
            // thumbnail and asset paths and backs the MediaServerDevice.
            contentHandler = new ItemClass(context, mediaUrlMapper);        
            contentHandler.start();
            socketHandler = new SocketRequestHandler(httpServer);
            proxyHandler = new DlnaHttpHandler(context, mediaUrlMapper);

      // Created after contentHandler, because the device and its icon both read from it.
      upnpConnection = new UpnpConnection(this, new MediaServerDevice(context, contentHandler));
      
            httpServer.addHandler("/socket/*", socketHandler);
            httpServer.addHandler("/content/*", contentHandler);
            httpServer.addHandler("/thumbnail/*", contentHandler);
            httpServer.addHandler("/asset/*", contentHandler);
            httpServer.addHandler("/proxy/*", proxyHandler);
            
            logger.info("Binding to UPnP service");
            // Bound last, so the device is registered only after every path handler is in place.
            getApplicationContext().bindService(
                    new Intent(MediaServerServiceImpl.this, UpnpDeviceService.class),
                    upnpConnection,
                    BIND_AUTO_CREATE);
            } catch (Exception ex) {
            	// Any failure is logged and swallowed, leaving whatever was set up before it in
            	// place.
            	logger.severe(ex.getMessage());
            	AppLog.logError("MediaServer",ex);
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.info("onServiceDisconnected httpServerService = null");
            // The device, its binding and the handlers go with the server; a reconnect makes new ones.
            prepareUnbind();
            httpServer = null;
        }
    };
    
}
