/*
 * Registers CacheModule's two provider methods, for CacheManager and DDSquidDatabase, with the
 * object graph. Each is a singleton binding that forwards get to the module. Neither provider
 * takes parameters, so neither binding overrides attach or getDependencies, and both build their
 * objects from the Context held by the module. The constructor declares the member-injection keys,
 * no static injections and no includes, with complete = false and library = true, as in
 * CacheModule's annotation.
 */
package me.welretor.module;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import me.welretor.cache.service.CacheManager;
import me.welretor.db.DDSquidDatabase;

/**
 * Module adapter that contributes the {@code @Provides} bindings of the module.
 */
public final class CacheModule$$ModuleAdapter extends ModuleAdapter<CacheModule> {
  /**
   * ChannelFetcher appears here and in ApiModule's adapter list as well, so it is listed by both
   * modules.
   */
  private static final String[] INJECTS = { "members/me.welretor.WelreTorApplication", "members/me.welretor.job.BookMarkerJob", "members/me.welretor.views.SocialAutoCompleteTextView", "members/me.welretor.ui.channels.ChannelsRoomListFragment", "members/me.welretor.api.model.v2.services.channels.ChannelFetcher", "members/me.welretor.db.dao.ProductDao", "members/me.welretor.db.dao.CollateralDao", "members/me.welretor.db.dao.SessionNoteDAO", "members/me.welretor.db.dao.AttendeeScanDAO", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public CacheModule$$ModuleAdapter() {
    // The trailing arguments are overrides=false, complete=false and library=true; the graph is
    // completed by AppModule, which includes this module.
    super(me.welretor.module.CacheModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override public void getBindings(BindingsGroup map, me.welretor.module.CacheModule module) {
    map.contributeProvidesBinding("me.welretor.cache.service.CacheManager", new ProvideCacheManagerProvidesAdapter(module));
    map.contributeProvidesBinding("me.welretor.db.DDSquidDatabase", new ProvideDDSquidDatabaseProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's {@link dagger.internal.Binding}.
   */
  public static final class ProvideCacheManagerProvidesAdapter extends ProvidesBinding<CacheManager> implements Provider<CacheManager> {
    private final me.welretor.module.CacheModule module;

    public ProvideCacheManagerProvidesAdapter(me.welretor.module.CacheModule module) {
      // The true argument makes this a singleton binding, so the graph keeps one CacheManager.
      super("me.welretor.cache.service.CacheManager", true, "me.welretor.module.CacheModule", "provideCacheManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public CacheManager get() {
      return module.provideCacheManager();
    }
  }

  /**
   * A {@code @Provides} method's {@link dagger.internal.Binding}.
   */
  public static final class ProvideDDSquidDatabaseProvidesAdapter extends ProvidesBinding<DDSquidDatabase> implements Provider<DDSquidDatabase> {
    private final me.welretor.module.CacheModule module;

    public ProvideDDSquidDatabaseProvidesAdapter(me.welretor.module.CacheModule module) {
      // Also a singleton binding, so every DAO or view injected with the database within one graph
      // gets the same DDSquidDatabase.
      super("me.welretor.db.DDSquidDatabase", true, "me.welretor.module.CacheModule", "provideDDSquidDatabase");
      this.module = module;
      setLibrary(true);
    }

    @Override public DDSquidDatabase get() {
      return module.provideDDSquidDatabase();
    }
  }
}
