package com.telleto.vivid.devices;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;

/**
 * Reads a service's UPnP description from its annotations: read(Class).
 */
public class DeviceDescriptionReader extends AnnotationLocalServiceBinder {
}
