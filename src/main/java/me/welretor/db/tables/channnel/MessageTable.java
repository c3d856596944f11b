package me.welretor.db.tables.channnel;

import android.net.Uri;

import me.welretor.db.dao.DDContentProvider;

/**
 * Uris of the message table: a room's messages (message/room/{roomId}) and the messaging query
 * (message/room/{roomId}/{beginIndex}/{endIndex}/{flag}; flag 1 hides messages of blocked users).
 */
public class MessageTable {
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("message").build();

    public static Uri buildMessageForRoomIdUri(String roomId) {
        return CONTENT_URI.buildUpon().appendPath("room").appendPath(roomId).build();
    }

    public static Uri buildMessagingUri(String roomId, int beginIndex, int endIndex, int flag) {
        return buildMessageForRoomIdUri(roomId).buildUpon().appendPath(String.valueOf(beginIndex))
                .appendPath(String.valueOf(endIndex)).appendPath(String.valueOf(flag)).build();
    }
}
