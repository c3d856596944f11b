package me.welretor.db.tables.channnel;

import android.net.Uri;

import me.welretor.db.dao.DDContentProvider;

/**
 * Uri of the channel_blocked_user table (user_id, block_time).
 */
public class ChannelBlockedUserTable {
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("channel_blocked_user").build();
}
