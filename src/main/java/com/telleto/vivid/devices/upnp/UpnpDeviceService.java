/*
 * Android UPnP service whose configuration replaces the stock stream client. Outgoing requests
 * carry a user agent that names Android and its release, and a NullPointerException while a
 * request is prepared drops that request. Registry maintenance gets its own interval.
 * createConfiguration is the hook through which the base class picks up all of this.
 */
package com.telleto.vivid.devices.upnp;

import android.os.Build;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.ServerClientTokens;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.spi.StreamClient;
import org.eclipse.jetty.client.api.Request;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.UpnpServiceConfiguration;

public class UpnpDeviceService extends AndroidUpnpServiceImpl {
	private static final Logger logger = Logger.getLogger(UpnpDeviceService.class.getName());
	
    
    
    /**
     * The stream client sends a user agent built from the OS name "Android" and
     * Build.VERSION.RELEASE.
     */
    protected AndroidUpnpServiceConfiguration createServiceConfiguration() {
        // An anonymous subclass, so only the stream client and the maintenance interval change and
        // everything else keeps the Android defaults.
        return new AndroidUpnpServiceConfiguration() {
            
            @Override
            public StreamClient createStreamClient() {
                // The client shares the configuration's synchronous protocol executor, so its
                // requests run on that pool.
                return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()) {
                    
                    @Override
                    public String getUserAgentValue(int majorVersion, int minorVersion) {
                    	// Rebuilt on every call from the UPnP version asked for, so the header
                    	// always names the running Android release.
                    	ServerClientTokens info = new ServerClientTokens(majorVersion, minorVersion);
                        info.setOsName("Android");
                        info.setOsVersion(Build.VERSION.RELEASE);
                        return info.toString();
                    }
                }) {
                    
                    @Override
                    protected Callable<StreamResponseMessage> createCallable(StreamRequestMessage requestMessage, Request handler) {
                        // A NullPointerException while building the callable is swallowed and null
                        // is returned, so that request is dropped and the caller is not failed.
                        // Callers of createCallable must accept null.
                        try {
                            return super.createCallable(requestMessage, handler);
                        } catch (NullPointerException npex) {
                            // the request is dropped
                        }
                        return null;
                    }};
            }
            
            @Override
            public int getRegistryMaintenanceIntervalMillis() {
                // Registry maintenance runs every 7000 ms, that is every 7 seconds.
                return 7000;
            }
            
        };
    }

    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        // The base class obtains its configuration through this hook, so the overrides above take
        // effect only because of this delegation.
        return createServiceConfiguration();
    }
}
