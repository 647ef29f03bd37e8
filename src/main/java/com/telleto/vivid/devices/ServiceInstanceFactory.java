/*
 * Service manager that builds a local service's implementation when it is first needed and gives
 * renderers its lock.
 */
package com.telleto.vivid.devices;

import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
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

    @Override
    protected PropertyChangeSupport createPropertyChangeSupport(T serviceImpl) throws Exception {
        // a renderer's status channel changes its state under this manager's lock too
        if (serviceImpl instanceof UpnpRenderer)
            ((UpnpRenderer) serviceImpl).serviceLock = lock;
        // This runs after the lock is handed over, so the renderer already has the lock by the
        // time its change support exists.
        return super.createPropertyChangeSupport(serviceImpl);
    }
}
