package me.welretor.db.tables.channnel;

import android.net.Uri;

import me.welretor.db.dao.DDContentProvider;

/**
 * Uris of the session_channel table, which maps a session item to its room (session_channel/item/{itemId}).
 */
public class SessionRoomMappingTable {
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("session_channel").build();

    public static Uri buildRoomForItemIdUri(String itemId) {
        return CONTENT_URI.buildUpon().appendPath("item").appendPath(itemId).build();
    }
}
