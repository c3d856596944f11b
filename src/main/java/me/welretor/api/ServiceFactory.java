/*
 * Turns four keys of the given Properties into a ServiceInfo, reading them again on each
 * getServiceInfo call.
 */
package me.welretor.api;

import java.util.Properties;

import me.welretor.api.impl.base.ServiceInfo;

/**
 * Builds the ServiceInfo from the properties asset given to AppModule.
 */
public class ServiceFactory {
    private final Properties properties;

    public ServiceFactory(Properties properties) {
        this.properties = properties;
    }

    public ServiceInfo getServiceInfo() {
        // A missing key yields a null URL, not an exception.
        return new ServiceInfo(properties.getProperty("api.base.url"),
                properties.getProperty("identity.base.url"),
                properties.getProperty("chat.base.url"),
                properties.getProperty("chat.wss.url"));
    }
}
