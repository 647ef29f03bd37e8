/*
 * UPnP service read from its annotations. It answers both registrar queries with 1 for any device
 * id, so no client is ever turned away, and it only logs each call at fine level.
 */
package com.telleto.vivid.mediaserver;

import java.util.logging.Logger;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;

/**
 * The media server's third service, the media receiver registrar that Windows Media Connect
 * clients (the Xbox the device details answer) ask before they browse: every client is
 * authorized and validated.
 */
@UpnpService(
        serviceId = @UpnpServiceId(namespace = "microsoft.com", value = "X_MS_MediaReceiverRegistrar"),
        serviceType = @UpnpServiceType(namespace = "microsoft.com", value = "X_MS_MediaReceiverRegistrar", version = 1)
)
@UpnpStateVariables({
        // Both actions share these variables: the device id comes in as a string and the result
        // goes out as an int, and neither is evented.
        @UpnpStateVariable(name = "A_ARG_TYPE_DeviceID", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_Result", datatype = "int", sendEvents = false)
})
public class Callback {

    // Logs at fine level only, so the queries show up only when that level is enabled.
    private static final Logger logger = Logger.getLogger(Callback.class.getName());

    // Returns 1, reporting the client as authorized; the id is logged but never checked.
    @UpnpAction(out = @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result"))
    public int isAuthorized(@UpnpInputArgument(name = "DeviceID", stateVariable = "A_ARG_TYPE_DeviceID") String deviceId) {
        logger.fine("IsAuthorized: " + deviceId);
        return 1;
    }

    // Returns 1, reporting the client as validated whatever the id.
    @UpnpAction(out = @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result"))
    public int isValidated(@UpnpInputArgument(name = "DeviceID", stateVariable = "A_ARG_TYPE_DeviceID") String deviceId) {
        logger.fine("IsValidated: " + deviceId);
        return 1;
    }
}
