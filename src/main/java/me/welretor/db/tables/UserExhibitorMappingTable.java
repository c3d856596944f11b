/*
 * Builds content uris for the user_exhibitor_mapping table, either the whole table or one mapping
 * chosen by appending its id.
 */
package me.welretor.db.tables;

import android.net.Uri;

import me.welretor.db.dao.DDContentProvider;

/**
 * Uris of the user_exhibitor_mapping table; one mapping is user_exhibitor_mapping/{mappingId}.
 */
public class UserExhibitorMappingTable {
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("user_exhibitor_mapping").build();

    /**
     * Appends the id as a single encoded path segment, so m1 gives user_exhibitor_mapping/m1.
     */
    public static Uri buildMappingIdUri(String mappingId) {
        return CONTENT_URI.buildUpon().appendPath(mappingId).build();
    }
}
