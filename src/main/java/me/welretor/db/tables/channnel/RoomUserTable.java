/*
 * Builds room_user content uris that select rows by room or by user. The fixed room or user
 * segment placed before the id keeps the two kinds of uri apart.
 */
package me.welretor.db.tables.channnel;

import android.net.Uri;

import me.welretor.db.dao.DDContentProvider;

/**
 * Uris of the room_user table: by room (room_user/room/{roomId}) and by user (room_user/user/{userId}).
 */
public class RoomUserTable {
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("room_user").build();

    public static Uri buildRoomUserForRoomIdUri(String roomId) {
        // Room 7, for example, gives room_user/room/7.
        return CONTENT_URI.buildUpon().appendPath("room").appendPath(roomId).build();
    }

    public static Uri buildRoomUserForUserIdUri(String userId) {
        return CONTENT_URI.buildUpon().appendPath("user").appendPath(userId).build();
    }
}
