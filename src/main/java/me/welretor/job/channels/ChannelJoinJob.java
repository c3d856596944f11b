/*
 * Joins a chat room. It posts to the room's join endpoint, reads memberCount and isMember from the
 * reply, and applies the membership change as one batch through the content provider. Whatever the
 * outcome, a TopicChannelJoinEvent is posted on the main thread: success with the new count, or
 * failure with 0.
 */
package me.welretor.job.channels;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;
import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.db.dao.RoomDAO;
import me.welretor.events.ChannelEvents;
import me.welretor.util.DDLog;

/**
 * Joins a topic channel on the server, stores the membership and posts a TopicChannelJoinEvent.
 */
public class ChannelJoinJob implements Runnable {
    private final int mRoomId;

    public ChannelJoinJob(int roomId) {
        mRoomId = roomId;
    }

    @Override
    public void run() {
        ChannelEvents.TopicChannelJoinEvent event;
        try {
            JsonServiceProvider provider = JsonServiceProvider.getInstance();
            JsonObject result = provider.execute("POST", provider.getServiceInfo().getChatBaseUrl() + "/rooms/" + mRoomId + "/join",
                    null, JsonObject.class);
            int memberCount = result.get("memberCount").getAsInt();
            Context context = WelreTorApplication.getInstance();
            // updateRoomMembership supplies the operations, and applyBatch runs them against the
            // provider named by provider_authority.
            context.getContentResolver().applyBatch(context.getString(R.string.provider_authority),
                    new RoomDAO().updateRoomMembership(Integer.toString(mRoomId), result.get("isMember").getAsBoolean(), memberCount));
            event = new ChannelEvents.TopicChannelJoinEvent(true, memberCount);
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
            // Any failure ends here with a count of 0, including a missing field in the reply or a
            // failed batch.
            event = new ChannelEvents.TopicChannelJoinEvent(false, 0);
        }
        // event is assigned in two branches, so it is copied to a final local that the lambda can
        // capture.
        final ChannelEvents.TopicChannelJoinEvent joinEvent = event;
        // Posted through a Handler on the main looper, so subscribers receive the event on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(joinEvent));
    }
}
