package me.welretor.module;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import me.welretor.job.ApiJobManager;

/**
 * Module adapter that contributes the {@code @Provides} bindings of the module.
 */
public final class NetworkModule$$ModuleAdapter extends ModuleAdapter<NetworkModule> {
  /**
   * "members/" plus the fully qualified name of each class in NetworkModule's injects list.
   */
  private static final String[] INJECTS = { "members/me.welretor.ui.agenda.attendeescan.AttendeeScanActivity", "members/me.welretor.ui.notes.NoteCard", "members/me.welretor.ui.agenda.details.ContextualButtonManager", "members/me.welretor.ui.agenda.details.SessionActivityFragment", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public NetworkModule$$ModuleAdapter() {
    // complete = false and library = true, as declared on NetworkModule.
    super(me.welretor.module.NetworkModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override public void getBindings(BindingsGroup map, me.welretor.module.NetworkModule module) {
    map.contributeProvidesBinding("me.welretor.job.ApiJobManager", new ProvideApiJobManagerProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's {@link dagger.internal.Binding}.
   */
  public static final class ProvideApiJobManagerProvidesAdapter extends ProvidesBinding<ApiJobManager> implements Provider<ApiJobManager> {
    private final me.welretor.module.NetworkModule module;

    public ProvideApiJobManagerProvidesAdapter(me.welretor.module.NetworkModule module) {
      // Singleton: every injected class queues its jobs on the same manager.
      super("me.welretor.job.ApiJobManager", true, "me.welretor.module.NetworkModule", "provideApiJobManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public ApiJobManager get() {
      return module.provideApiJobManager();
    }
  }
}
