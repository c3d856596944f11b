/*
 * Finds the users signed in to the current event and downloads only those the user table lacks,
 * one request per user, inserting each as soon as it arrives. The task runs with a null receiver,
 * so nothing is reported to the caller and failures only reach the log.
 */
package me.welretor.api.model.v2.services;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.EventConfigManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.db.tables.UserTable;
import me.welretor.model.User;

/**
 * Collects the users signed in to the current event: those not yet in the user table are
 * downloaded into it.
 */
public class UsersInAppFetcher {

    public static void fetchDump() {
        final Context context = WelreTorApplication.getInstance();
        final String eventId = EventConfigManager.getInstance(context).getEventConfig().getId();
        JsonServiceProvider.runInBackground(null, () -> {
            JsonServiceProvider provider = JsonServiceProvider.getInstance();
            String api = provider.getServiceInfo().getApiBaseUrl();
            List<String> userIds = provider.execute("GET", api + "/applications/" + eventId + "/users/in-app", null,
                    new TypeToken<List<String>>() {}.getType());
            // Queries the user table for the listed ids, and every id found is removed from
            // userIds, leaving only unknown ones; for example, in-app ["a","b"] with "a" already
            // stored leaves ["b"].
            Cursor known = context.getContentResolver().query(UserTable.buildUserListApi(userIds),
                    new String[]{"user.user_id"}, null, null, null);
            while (known != null && known.moveToNext()) {
                userIds.remove(known.getString(0));
            }
            if (known != null) {
                known.close();
            }
            for (String userId : userIds) {
                User user = provider.execute("GET", api + "/users/" + userId, null, User.class);
                context.getContentResolver().insert(UserTable.CONTENT_URI, UserDumpFetcher.toContentValues(user));
            }
        });
    }
}
