/*
 * Blocks a user by posting that user's id to the signed-in user's blocked list on the chat server.
 * It then inserts a channel_blocked_user row holding the id and the blockTime the server returns.
 */
package me.welretor.job.channels;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.JsonObject;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.db.tables.channnel.ChannelBlockedUserTable;
import me.welretor.util.DDLog;

/**
 * Blocks a user for the signed-in user on the server and stores the block with its time, after
 * which that user's messages are hidden.
 */
public class BlockUserJob implements Runnable {
    private final String mUserId;

    public BlockUserJob(String userId) {
        mUserId = userId;
    }

    @Override
    public void run() {
        Context context = WelreTorApplication.getInstance();
        JsonObject request = new JsonObject();
        request.addProperty("userId", mUserId);
        try {
            JsonServiceProvider provider = JsonServiceProvider.getInstance();
            // The signed-in user's id is read from StateManager, and the reply must contain a
            // blockTime field.
            JsonObject block = provider.execute("POST", provider.getServiceInfo().getChatBaseUrl() + "/users/"
                    + StateManager.getUserId(context) + "/blocked", request, JsonObject.class);
            ContentValues values = new ContentValues();
            values.put("user_id", mUserId);
            // If blockTime is missing this throws, and the catch below handles it, so no row is
            // inserted.
            values.put("block_time", block.get("blockTime").getAsLong());
            context.getContentResolver().insert(ChannelBlockedUserTable.CONTENT_URI, values);
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        }
    }
}
