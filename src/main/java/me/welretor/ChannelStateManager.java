package me.welretor;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Chat state per room (the newest message index loaded and the latest one seen) and the ids of
 * deleted users, kept with the rest of StateManager's state.
 */
public class ChannelStateManager {
    private static final String KEY_LAST_RECEIVED = "channel_last_received_";
    private static final String KEY_LATEST = "channel_latest_";
    private static final String KEY_DELETED_USERS = "channel_deleted_users";

    /**
     * 0 when nothing was received for the room yet.
     */
    public static int getLastReceivedMessageForRoomId(Context context, String roomId) {
        return StateManager.getPrefs(context).getInt(KEY_LAST_RECEIVED + roomId, 0);
    }

    public static void setLastReceivedMessageForRoomId(Context context, String roomId, int index) {
        StateManager.getPrefs(context).edit().putInt(KEY_LAST_RECEIVED + roomId, index).apply();
    }

    public static int getLatestMessageForRoomId(Context context, String roomId) {
        return StateManager.getPrefs(context).getInt(KEY_LATEST + roomId, 0);
    }

    public static void setLatestMessageForRoomId(Context context, String roomId, int index) {
        StateManager.getPrefs(context).edit().putInt(KEY_LATEST + roomId, index).apply();
    }

    /**
     * A copy the caller may change, or null when no user was marked deleted.
     */
    public static Set<String> getDeletedUsers(Context context) {
        Set<String> deleted = StateManager.getPrefs(context).getStringSet(KEY_DELETED_USERS, null);
        return deleted == null ? null : new HashSet<>(deleted);
    }

    public static void setDeletedUsers(Context context, Set<String> userIds) {
        StateManager.getPrefs(context).edit().putStringSet(KEY_DELETED_USERS, new HashSet<>(userIds)).apply();
    }

    public static void clearRoomState(Context context, String roomId) {
        StateManager.getPrefs(context).edit()
                .remove(KEY_LAST_RECEIVED + roomId)
                .remove(KEY_LATEST + roomId)
                .apply();
    }
}
