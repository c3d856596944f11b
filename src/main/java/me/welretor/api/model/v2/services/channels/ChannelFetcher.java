/*
 * Fetches chat data through the injected ChannelService and stores it locally, each call as its
 * own task on JsonServiceProvider's background executor. Rooms go through RoomDAO. Messages go
 * through one content-provider batch, followed by an update of the room's last received index.
 * Blocked users go through one bulk insert.
 */
package me.welretor.api.model.v2.services.channels;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.os.ResultReceiver;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.ChannelStateManager;
import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.api.model.v2.services.ChannelService;
import me.welretor.db.dao.RoomDAO;
import me.welretor.db.tables.channnel.ChannelBlockedUserTable;

/**
 * Fetches rooms, messages and blocked users from the chat service into the local tables,
 * reporting 1 (running), then 3 (finished) or 2 (error) to the receiver.
 */
public class ChannelFetcher {
    @Inject
    ChannelService mChannelService;

    public ChannelFetcher() {
        // Each fetch dereferences mChannelService inside its task, so injection must happen here,
        // before any fetch method runs.
        WelreTorApplication.getInstance().inject(this);
    }

    public void fetchRoom(ResultReceiver receiver) {
        JsonServiceProvider.runInBackground(receiver, () -> {
            List<Room> rooms = mChannelService.get("/rooms", new TypeToken<List<Room>>() {}.getType());
            new RoomDAO().cacheAll(WelreTorApplication.getInstance(), rooms);
        });
    }

    /** Stores the room's messages from fromIndex on and records the last index received. */
    public void fetchMessages(ResultReceiver receiver, final int roomId, final int fromIndex) {
        JsonServiceProvider.runInBackground(receiver, () -> {
            List<Message> messages = mChannelService.get("/rooms/" + roomId + "/messages?from=" + fromIndex,
                    new TypeToken<List<Message>>() {}.getType());
            ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            // last starts at fromIndex - 1, so an empty answer records the index just before
            // fromIndex; for example, fromIndex 10 with messages 10 to 14 records 14, and with no
            // messages records 9.
            int last = fromIndex - 1;
            for (Message message : messages) {
                batch.addAll(message.getContentProviderOperation());
                last = Math.max(last, message.getIndex());
            }
            Context context = WelreTorApplication.getInstance();
            context.getContentResolver().applyBatch(context.getString(R.string.provider_authority), batch);
            // Runs only after applyBatch returns, so a failed batch leaves the recorded index
            // unchanged.
            ChannelStateManager.setLastReceivedMessageForRoomId(context, Integer.toString(roomId), last);
        });
    }

    public void fetchBlockedUsers(ResultReceiver receiver, final String userId) {
        JsonServiceProvider.runInBackground(receiver, () -> {
            List<JsonObject> blocks = mChannelService.get("/users/" + userId + "/blocked",
                    new TypeToken<List<JsonObject>>() {}.getType());
            ContentValues[] rows = new ContentValues[blocks.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new ContentValues();
                // JsonObject.get returns null for a missing key, so a block without userId or
                // blockTime throws here and the task reports an error instead of inserting.
                rows[i].put("user_id", blocks.get(i).get("userId").getAsString());
                rows[i].put("block_time", blocks.get(i).get("blockTime").getAsLong());
            }
            WelreTorApplication.getInstance().getContentResolver().bulkInsert(ChannelBlockedUserTable.CONTENT_URI, rows);
        });
    }
}
