/*
 * Declares how the graph builds the messaging services: a poll service, an activity feed service,
 * the messaging manager, the channel service and the WebSocket manager. It holds the Android
 * Context passed at construction and gives it to the messaging manager and the WebSocket manager.
 * Every provider is @Singleton, so within one graph each method's result is reused. The channel
 * and WebSocket providers take a ServiceInfo they do not build; complete = false allows that, and
 * AppModule supplies it.
 */
package me.welretor.module;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import java.net.URI;

import javax.inject.Singleton;

import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.model.v2.services.ActivityFeedV2Service;
import me.welretor.api.model.v2.services.ChannelService;
import me.welretor.api.model.v2.services.PollService;
import me.welretor.api.model.v2.services.channels.ChannelFetcher;
import me.welretor.api.model.v2.services.impl.ActivityFeedV2ServiceImpl;
import me.welretor.api.model.v2.services.impl.PollServiceImpl;
import me.welretor.api.websocket.WebSocketManager;
import me.welretor.cache.channels.MessagingManager;
import me.welretor.job.channels.BlockUserJob;
import me.welretor.job.channels.ChannelJoinJob;
import me.welretor.job.channels.ChannelSendMessageJob;
import me.welretor.job.channels.RoomCreationJob;
import me.welretor.job.channels.SessionChannelCreationJob;
import me.welretor.ui.channels.BaseChatAdapter;
import me.welretor.ui.channels.ChannelAdapter;
import me.welretor.ui.channels.ChannelJoinButton;
import me.welretor.ui.channels.ChannelMessagingFragment;
import me.welretor.ui.channels.DirectMessagingFragment;
import me.welretor.ui.channels.MessageComposeLayout;
import me.welretor.ui.channels.MessagingActivity;
import me.welretor.ui.channels.SessionMessagingFragment;

/**
 * The injects list names the classes whose fields this graph may fill; library = true stops
 * warnings about provided types that none of them use.
 */
@Module(
        injects =   {ServiceProvider.class,
                    JsonServiceProvider.class,
                    ChannelFetcher.class,
                    RoomCreationJob.class,
                    ChannelSendMessageJob.class,
                    BlockUserJob.class,
                    MessageComposeLayout.class,
                    DirectMessagingFragment.class,
                    ChannelMessagingFragment.class,
                    MessagingActivity.class,
                    MessagingManager.class,
                    BaseChatAdapter.class,
                    ChannelJoinJob.class,
                    ChannelAdapter.class,
                    ChannelJoinButton.class,
                    SessionChannelCreationJob.class,
                    SessionMessagingFragment.class
                    },
        complete = false,
        library = true
)
public class ApiModule {
    // Set once by the constructor and read by the MessagingManager and WebSocketManager providers.
    private Context mContext;
    public ApiModule(Context context) {
        mContext = context;
    }

    @Provides @Singleton
    PollService providePollService(){
        return new PollServiceImpl();
    }

    @Provides @Singleton
    MessagingManager provideMessagingManager() {
        // @Singleton only caches per graph; whether the instance is shared beyond the graph
        // depends on MessagingManager.getInstance.
        return MessagingManager.getInstance(mContext);
    }

    @Provides @Singleton
    ActivityFeedV2Service provideActivityFeedV2Service() {
        return new ActivityFeedV2ServiceImpl();
    }

    @Provides @Singleton
    ChannelService provideChannelService(ServiceInfo serviceInfo) {
        return ChannelService.getInstance(serviceInfo);
    }

    @Provides
    @Singleton
    WebSocketManager provideWebSocketService(ServiceInfo serviceInfo) {
        // Builds the URI from the ServiceInfo's chat WebSocket URL; URI.create throws
        // IllegalArgumentException on a malformed string and NullPointerException on a null one,
        // and a null ServiceInfo fails before that call.
        return WebSocketManager.getInstance(URI.create(serviceInfo.getApiChatWSSUrl()), mContext);
    }
}
