/*
 * Holds only the photo_feed content uri, built by appending that segment to the provider's base
 * uri.
 */
package me.welretor.db.tables;

import android.net.Uri;

import me.welretor.db.dao.DDContentProvider;

/**
 * Uri of the photo_feed table.
 */
public class PhotoFeedTable {
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("photo_feed").build();
}
