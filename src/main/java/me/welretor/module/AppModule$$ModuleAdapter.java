/*
 * Registers AppModule's two provider methods, for UserContextCache and ServiceInfo, with the
 * object graph. Unlike the API and cache module adapters, its constructor lists the three included
 * modules and sets complete = true, so a graph built from it must resolve every dependency,
 * including the ServiceInfo that ApiModule's bindings request. Each binding keeps the module
 * instance and forwards get to the matching method.
 */
package me.welretor.module;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.cache.UserContextCache;

/**
 * Module adapter that contributes the {@code @Provides} bindings of the module.
 */
public final class AppModule$$ModuleAdapter extends ModuleAdapter<AppModule> {
  /**
   * Member-injection keys for the three classes in AppModule's injects list.
   */
  private static final String[] INJECTS = { "members/me.welretor.ui.poll.PollFragment", "members/me.welretor.util.OldEventPlumber", "members/me.welretor.api.impl.base.ApiRequest", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  /**
   * Loading this adapter also loads these modules' adapters, which puts their bindings into the
   * same graph.
   */
  private static final Class<?>[] INCLUDES = { CacheModule.class, ApiModule.class, NetworkModule.class, };

  public AppModule$$ModuleAdapter() {
    // The trailing arguments are overrides=false, complete=true and library=true.
    super(me.welretor.module.AppModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override public void getBindings(BindingsGroup map, me.welretor.module.AppModule module) {
    map.contributeProvidesBinding("me.welretor.cache.UserContextCache", new ProvideUserContextCacheProvidesAdapter(module));
    map.contributeProvidesBinding("me.welretor.api.impl.base.ServiceInfo", new ProvideServiceInfoProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's {@link dagger.internal.Binding}.
   */
  public static final class ProvideUserContextCacheProvidesAdapter extends ProvidesBinding<UserContextCache> implements Provider<UserContextCache> {
    private final me.welretor.module.AppModule module;

    public ProvideUserContextCacheProvidesAdapter(me.welretor.module.AppModule module) {
      super("me.welretor.cache.UserContextCache", true, "me.welretor.module.AppModule", "provideUserContextCache");
      this.module = module;
      setLibrary(true);
    }

    @Override public UserContextCache get() {
      return module.provideUserContextCache();
    }
  }

  /**
   * A {@code @Provides} method's {@link dagger.internal.Binding}.
   */
  public static final class ProvideServiceInfoProvidesAdapter extends ProvidesBinding<ServiceInfo> implements Provider<ServiceInfo> {
    private final me.welretor.module.AppModule module;

    public ProvideServiceInfoProvidesAdapter(me.welretor.module.AppModule module) {
      // Singleton binding: the channel and WebSocket bindings both request this key, so they
      // receive the same ServiceInfo instance.
      super("me.welretor.api.impl.base.ServiceInfo", true, "me.welretor.module.AppModule", "provideServiceInfo");
      this.module = module;
      setLibrary(true);
    }

    @Override public ServiceInfo get() {
      return module.provideServiceInfo();
    }
  }
}
