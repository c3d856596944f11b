package me.welretor.api.impl;

import javax.inject.Inject;

import me.welretor.api.impl.base.ServiceInfo;

/**
 * Base of the service providers: holds the ServiceInfo that the graph injects.
 */
public class ServiceProvider {
    @Inject
    ServiceInfo mServiceInfo;

    public ServiceInfo getServiceInfo() {
        return mServiceInfo;
    }
}
