/*
 * The top-level module: it includes the cache, API and network modules and provides the user
 * context cache and a ServiceInfo read from a properties asset. With complete = true it closes the
 * graph, and the ServiceInfo made here satisfies ApiModule's providers.
 */
package me.welretor.module;

import android.content.Context;
import android.content.res.AssetManager;

import dagger.Module;
import dagger.Provides;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Singleton;

import me.welretor.api.ServiceFactory;
import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.ui.poll.PollFragment;
import me.welretor.util.DDLog;
import me.welretor.util.OldEventPlumber;

@Module(
        injects = {PollFragment.class,
                OldEventPlumber.class,
                ApiRequest.class
        },
        includes = {CacheModule.class, ApiModule.class, NetworkModule.class},
        complete = true,
        library = true
)
public class AppModule {
    // Asset name of the properties file read by provideServiceInfo.
    private String propertyFile;
    private Context context;

    public AppModule(String propertyFile, Context context){
        this.propertyFile = propertyFile;
        this.context = context;
    }

    @Provides
    @Singleton
    UserContextCache provideUserContextCache() {
        return UserContextCacheImpl.getInstance();
    }

    @Provides
    @Singleton
    ServiceInfo provideServiceInfo() {
        // Loads key/value pairs from the asset into ServiceFactory, and try-with-resources closes
        // the stream even if load throws. If opening or reading the asset throws IOException, the
        // error is logged and null is returned, so every ServiceInfo consumer receives null.
        final Properties properties = new Properties();
        ServiceInfo serviceInfo = null;
        try {
            AssetManager assetManager = context.getResources().getAssets();
            // The name is resolved against the app's assets folder.
            try (InputStream inputStream = assetManager.open(propertyFile)) {
                properties.load(inputStream);
            }
            ServiceFactory serviceFactory = new ServiceFactory(properties);
            serviceInfo = serviceFactory.getServiceInfo();
        } catch (IOException e) {
            DDLog.e("AppModule", e.getLocalizedMessage(), e);
        }
        return serviceInfo;
    }

}
