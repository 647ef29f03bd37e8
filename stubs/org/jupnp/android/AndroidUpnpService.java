// Stand-in for Cling's Android module (org.fourthline.cling.android.AndroidUpnpService), which no
// registry serves; it sits in the package jUPnP's own messages name for it. What the bound
// AndroidUpnpServiceImpl hands its clients.
package org.jupnp.android;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
