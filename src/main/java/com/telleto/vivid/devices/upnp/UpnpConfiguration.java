package com.telleto.vivid.devices.upnp;

import android.os.Build;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.b.a.a.d;
import org.b.a.a.e;
import org.b.a.d.c.d_2;
import org.b.a.d.i;
import org.b.a.h.a.a.c_2;
import org.b.a.h.b.n;

public class UpnpConfiguration extends e {
	private static final Logger logger = Logger.getLogger(UpnpConfiguration.class.getName());
	
    
    
    /**
     * The stream client sends a user agent built from the OS name "Android" and
     * Build.VERSION.RELEASE.
     */
    protected d createServiceConfiguration() {
        return new d() {
            
            @Override
            public n createStreamClient() {
                return new c_2(new org.b.a.h.a.a.b_2(getSyncProtocolExecutorService()) {
                    
                    @Override
                    public String getUserAgentValue(int majorVersion, int minorVersion) {
                    	i info = new i(majorVersion, minorVersion);
                        info.setOsName("Android");
                        info.setOsVersion(Build.VERSION.RELEASE);
                        return info.toString();
                    }
                }) {
                    
                    @Override
                    protected Callable<org.b.a.d.c.e> createCallable(d_2 requestMessage, c_2.a_2 handler) {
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
    protected org.b.a.c_2 createConfiguration() {
        return createServiceConfiguration();
    }
}
