package me.welretor.db.tables;

import android.net.Uri;

import me.welretor.db.dao.DDContentProvider;

/**
 * Uris of the item table (sessions, speakers, exhibitors): one item is item/{itemId}.
 */
public class ItemTable {
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("item").build();

    public static Uri buildItemUri(String itemId) {
        return CONTENT_URI.buildUpon().appendPath(itemId).build();
    }
}
