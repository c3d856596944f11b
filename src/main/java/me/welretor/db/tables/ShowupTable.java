package me.welretor.db.tables;

import android.net.Uri;

import me.welretor.db.dao.DDContentProvider;

/**
 * Uris of the showup table; showup/item/{itemId} gives an item's attendees joined with their users.
 */
public class ShowupTable {
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("showup").build();

    public static Uri buildShowupsForItemUri(String itemId) {
        return CONTENT_URI.buildUpon().appendPath("item").appendPath(itemId).build();
    }
}
