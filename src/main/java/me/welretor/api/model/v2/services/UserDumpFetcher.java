/*
 * Downloads the current event's user list on the background executor and bulk-inserts one row per
 * user into the user table. Progress and errors reach the callback through a ChannelReceiver.
 * toContentValues is shared with UsersInAppFetcher, so both classes write the same six columns.
 */
package me.welretor.api.model.v2.services;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.EventConfigManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.db.tables.UserTable;
import me.welretor.model.User;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.channels.ChannelReceiver;

/**
 * Downloads the users of the current event into the user table.
 */
public class UserDumpFetcher {

    public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        final Context context = WelreTorApplication.getInstance();
        final String eventId = EventConfigManager.getInstance(context).getEventConfig().getId();
        ChannelReceiver receiver = new ChannelReceiver();
        receiver.setCallback(callback);
        JsonServiceProvider.runInBackground(receiver.getReceiver(), () -> {
            JsonServiceProvider provider = JsonServiceProvider.getInstance();
            // The TypeToken keeps the List<User> element type at runtime, so Gson builds User
            // objects rather than generic maps.
            List<User> users = provider.execute("GET", provider.getServiceInfo().getApiBaseUrl() + "/applications/" + eventId + "/users",
                    null, new TypeToken<List<User>>() {}.getType());
            ContentValues[] rows = new ContentValues[users.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = toContentValues(users.get(i));
            }
            // All rows go in one bulkInsert call after the loop; with no users, the array is
            // empty.
            context.getContentResolver().bulkInsert(UserTable.CONTENT_URI, rows);
        });
    }

    /** The user's row in the user table. */
    public static ContentValues toContentValues(User user) {
        // Only these six fields reach the table; any other User fields are not stored.
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("first_name", user.getFirstName());
        values.put("last_name", user.getLastName());
        values.put("image_url", user.getImageUrl());
        values.put("title", user.getTitle());
        values.put("company", user.getCompany());
        return values;
    }
}
