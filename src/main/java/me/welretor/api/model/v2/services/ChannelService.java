package me.welretor.api.model.v2.services;

import java.lang.reflect.Type;

import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.services.ResponseException;

/**
 * Reads from the chat service, whose base URL the ServiceInfo holds.
 */
public class ChannelService {
    private static ChannelService sInstance;
    private final ServiceInfo mServiceInfo;

    private ChannelService(ServiceInfo serviceInfo) {
        mServiceInfo = serviceInfo;
    }

    public static synchronized ChannelService getInstance(ServiceInfo serviceInfo) {
        if (sInstance == null) {
            sInstance = new ChannelService(serviceInfo);
        }
        return sInstance;
    }

    /** GETs a chat path such as "/rooms" and parses the answer as type. */
    public <T> T get(String path, Type type) throws ResponseException {
        return JsonServiceProvider.getInstance().execute("GET", mServiceInfo.getChatBaseUrl() + path, null, type);
    }
}
