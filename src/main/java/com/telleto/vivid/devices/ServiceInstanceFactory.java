package com.telleto.vivid.devices;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.LocalService;

/**
 * Creates the implementation of a local service when it is first used. Subclasses that pass no
 * class override createServiceInstance().
 */
public class ServiceInstanceFactory<T> extends DefaultServiceManager<T> {

    public ServiceInstanceFactory(LocalService<T> service, Class<T> serviceClass) {
        super(service, serviceClass);
    }
}
