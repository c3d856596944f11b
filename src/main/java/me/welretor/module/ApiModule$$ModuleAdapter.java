/*
 * Registers ApiModule's five provider methods with a Dagger object graph, with one binding class
 * per method, each keyed by the provided type's fully qualified name. The constructor passes the
 * member-injection keys, no static injections and no includes, and marks the module as incomplete
 * and as a library, matching ApiModule's annotation. getBindings hands each binding the module
 * instance, and each binding's get delegates to the matching ApiModule method. The channel and
 * WebSocket bindings need a ServiceInfo, which they look up through the Linker during attach
 * rather than providing it themselves.
 */
package me.welretor.module;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.model.v2.services.ActivityFeedV2Service;
import me.welretor.api.model.v2.services.ChannelService;
import me.welretor.api.model.v2.services.PollService;
import me.welretor.api.websocket.WebSocketManager;
import me.welretor.cache.channels.MessagingManager;

/**
 * Module adapter that contributes the {@code @Provides} bindings of the module.
 */
public final class ApiModule$$ModuleAdapter extends ModuleAdapter<ApiModule> {
  /**
   * Each entry is "members/" plus a class name, meaning the graph may fill that class's injected
   * fields; the order mirrors the injects array on ApiModule.
   */
  private static final String[] INJECTS = { "members/me.welretor.api.impl.ServiceProvider", "members/me.welretor.api.impl.json.JsonServiceProvider", "members/me.welretor.api.model.v2.services.channels.ChannelFetcher", "members/me.welretor.job.channels.RoomCreationJob", "members/me.welretor.job.channels.ChannelSendMessageJob", "members/me.welretor.job.channels.BlockUserJob", "members/me.welretor.ui.channels.MessageComposeLayout", "members/me.welretor.ui.channels.DirectMessagingFragment", "members/me.welretor.ui.channels.ChannelMessagingFragment", "members/me.welretor.ui.channels.MessagingActivity", "members/me.welretor.cache.channels.MessagingManager", "members/me.welretor.ui.channels.BaseChatAdapter", "members/me.welretor.job.channels.ChannelJoinJob", "members/me.welretor.ui.channels.ChannelAdapter", "members/me.welretor.ui.channels.ChannelJoinButton", "members/me.welretor.job.channels.SessionChannelCreationJob", "members/me.welretor.ui.channels.SessionMessagingFragment", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public ApiModule$$ModuleAdapter() {
    // The trailing arguments are overrides=false, complete=false and library=true; complete=false
    // lets ServiceInfo stay unresolved here, since AppModule supplies it.
    super(me.welretor.module.ApiModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  /**
   * Keys are unqualified type names, so any injection point asking for, say, PollService resolves
   * to the binding registered under that exact string.
   */
  @Override public void getBindings(BindingsGroup map, me.welretor.module.ApiModule module) {
    map.contributeProvidesBinding("me.welretor.api.model.v2.services.PollService", new ProvidePollServiceProvidesAdapter(module));
    map.contributeProvidesBinding("me.welretor.cache.channels.MessagingManager", new ProvideMessagingManagerProvidesAdapter(module));
    map.contributeProvidesBinding("me.welretor.api.model.v2.services.ActivityFeedV2Service", new ProvideActivityFeedV2ServiceProvidesAdapter(module));
    map.contributeProvidesBinding("me.welretor.api.model.v2.services.ChannelService", new ProvideChannelServiceProvidesAdapter(module));
    map.contributeProvidesBinding("me.welretor.api.websocket.WebSocketManager", new ProvideWebSocketServiceProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's {@link dagger.internal.Binding}.
   */
  public static final class ProvidePollServiceProvidesAdapter extends ProvidesBinding<PollService> implements Provider<PollService> {
    private final me.welretor.module.ApiModule module;

    public ProvidePollServiceProvidesAdapter(me.welretor.module.ApiModule module) {
      // The true argument marks the binding as a singleton, matching @Singleton, so the graph
      // calls get once and reuses the result; the last two strings name the module and method for
      // error reporting.
      super("me.welretor.api.model.v2.services.PollService", true, "me.welretor.module.ApiModule", "providePollService");
      this.module = module;
      // Exempts the binding from unused-binding checks, in line with library = true on the module.
      setLibrary(true);
    }

    @Override public PollService get() {
      return module.providePollService();
    }
  }

  /**
   * A {@code @Provides} method's {@link dagger.internal.Binding}.
   */
  public static final class ProvideMessagingManagerProvidesAdapter extends ProvidesBinding<MessagingManager> implements Provider<MessagingManager> {
    private final me.welretor.module.ApiModule module;

    public ProvideMessagingManagerProvidesAdapter(me.welretor.module.ApiModule module) {
      super("me.welretor.cache.channels.MessagingManager", true, "me.welretor.module.ApiModule", "provideMessagingManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public MessagingManager get() {
      return module.provideMessagingManager();
    }
  }

  /**
   * A {@code @Provides} method's {@link dagger.internal.Binding}.
   */
  public static final class ProvideActivityFeedV2ServiceProvidesAdapter extends ProvidesBinding<ActivityFeedV2Service> implements Provider<ActivityFeedV2Service> {
    private final me.welretor.module.ApiModule module;

    public ProvideActivityFeedV2ServiceProvidesAdapter(me.welretor.module.ApiModule module) {
      super("me.welretor.api.model.v2.services.ActivityFeedV2Service", true, "me.welretor.module.ApiModule", "provideActivityFeedV2Service");
      this.module = module;
      setLibrary(true);
    }

    @Override public ActivityFeedV2Service get() {
      return module.provideActivityFeedV2Service();
    }
  }

  /**
   * A {@code @Provides} method's {@link dagger.internal.Binding}.
   */
  public static final class ProvideChannelServiceProvidesAdapter extends ProvidesBinding<ChannelService> implements Provider<ChannelService> {
    private final me.welretor.module.ApiModule module;
    /**
     * Filled in by attach and null until the graph links this binding.
     */
    private Binding<ServiceInfo> serviceInfo;

    public ProvideChannelServiceProvidesAdapter(me.welretor.module.ApiModule module) {
      super("me.welretor.api.model.v2.services.ChannelService", true, "me.welretor.module.ApiModule", "provideChannelService");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Asks the Linker for the ServiceInfo binding, naming ApiModule as the requester and using
      // this class's loader; the cast is unchecked because requestBinding returns an untyped
      // Binding.
      serviceInfo = (Binding<ServiceInfo>) linker.requestBinding("me.welretor.api.impl.base.ServiceInfo", me.welretor.module.ApiModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      // Reports ServiceInfo as a provision dependency so graph validation sees it; the
      // members-injection set is left alone because this binding injects no fields.
      get.add(serviceInfo);
    }

    @Override public ChannelService get() {
      // Pulls ServiceInfo from the linked binding on each call; calling get before attach would
      // dereference a null field.
      return module.provideChannelService(serviceInfo.get());
    }
  }

  /**
   * A {@code @Provides} method's {@link dagger.internal.Binding}.
   */
  public static final class ProvideWebSocketServiceProvidesAdapter extends ProvidesBinding<WebSocketManager> implements Provider<WebSocketManager> {
    private final me.welretor.module.ApiModule module;
    private Binding<ServiceInfo> serviceInfo;

    public ProvideWebSocketServiceProvidesAdapter(me.welretor.module.ApiModule module) {
      super("me.welretor.api.websocket.WebSocketManager", true, "me.welretor.module.ApiModule", "provideWebSocketService");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Same lookup as the channel binding: both bindings share the ServiceInfo key, so one
      // singleton ServiceInfo reaches both providers.
      serviceInfo = (Binding<ServiceInfo>) linker.requestBinding("me.welretor.api.impl.base.ServiceInfo", me.welretor.module.ApiModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(serviceInfo);
    }

    @Override public WebSocketManager get() {
      // Same attach-before-get order applies; the module method then turns the ServiceInfo's chat
      // URL into a URI.
      return module.provideWebSocketService(serviceInfo.get());
    }
  }
}
