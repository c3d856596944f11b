package me.welretor.db.tables.channnel;

import android.net.Uri;

import me.welretor.db.dao.DDContentProvider;

/**
 * Uris of the room table: by id (room/id/{roomId}), by type (room/type/{type}), the count update
 * (room/count/{roomId}/{count}), the topic unread counts (room/unread[/{roomId}]) and room joined
 * with room_user (room/room_user).
 */
public class RoomTable {
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("room").build();
    public static final Uri TOPIC_UNREAD_MESSAGE_COUNT_URI = CONTENT_URI.buildUpon().appendPath("unread").build();
    public static final Uri ROOM_ROOM_USER_URI = CONTENT_URI.buildUpon().appendPath("room_user").build();

    public static Uri buildRoomForIdUri(String roomId) {
        return CONTENT_URI.buildUpon().appendPath("id").appendPath(roomId).build();
    }

    public static Uri buildUpdateRoomCountUri(String roomId, int messageCount) {
        return CONTENT_URI.buildUpon().appendPath("count").appendPath(roomId).appendPath(String.valueOf(messageCount)).build();
    }

    public static Uri buildRoomForTypeUri(String type) {
        return CONTENT_URI.buildUpon().appendPath("type").appendPath(type).build();
    }

    public static Uri buildTopicUnreadMessageCountUri(String roomId) {
        return TOPIC_UNREAD_MESSAGE_COUNT_URI.buildUpon().appendPath(roomId).build();
    }
}
