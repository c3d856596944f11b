/*
 * Builds user table content uris from the provider's base uri, either a single user by id or
 * several users sent as repeated id query parameters.
 */
package me.welretor.db.tables;

import android.net.Uri;

import java.util.List;

import me.welretor.db.dao.DDContentProvider;

/**
 * Uris of the user table: one user (user/{userId}) and a list of users (user/list?id=..&id=..).
 */
public class UserTable {
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("user").build();

    /**
     * Each id becomes its own id parameter, in list order: [a, b] gives user/list?id=a&id=b. An
     * empty list gives user/list with no query.
     */
    public static Uri buildUserListApi(List<String> userIds) {
        Uri.Builder builder = CONTENT_URI.buildUpon().appendPath("list");
        for (String userId : userIds) {
            builder.appendQueryParameter("id", userId);
        }
        return builder.build();
    }

    public static Uri buildGetByUserId(String userId) {
        return CONTENT_URI.buildUpon().appendPath(userId).build();
    }
}
