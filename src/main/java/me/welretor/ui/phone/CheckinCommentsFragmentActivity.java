/*
 * Shows the comments on an activity as a plain list of "name: text" lines. The URL is built from
 * the API base URL and the activity id. The fetch runs through
 * JsonServiceProvider.runInBackground. The work fills a shared list, resolving each commenter's
 * name from the local user table, or falling back to the id. The list reaches the adapter only
 * when the ResultReceiver gets result code 3.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.db.tables.UserTable;
import me.welretor.model.User;

/**
 * The comments on one activity (a check-in or a photo), fetched from the server, each as
 * "name: text" with the commenter's name from the local users.
 */
public class CheckinCommentsFragmentActivity extends AppCompatActivity {
    /**
     * The only extra this screen reads.
     */
    private static final String ACTIVITY_ID = "activityId";

    /**
     * Only the activity id is used by this screen.
     */
    public static Intent createIntent(Context context, String userId, String activityId, String itemId, boolean showKeyboard) {
        return new Intent(context, CheckinCommentsFragmentActivity.class).putExtra(ACTIVITY_ID, activityId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.products_comments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The list is built in code and set as the content view, so no layout resource is
        // involved.
        ListView list = new ListView(this);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        setContentView(list);

        // Example: activity id "42" gives the API base URL followed by "/activities/42/comments".
        final String url = JsonServiceProvider.getInstance().getServiceInfo().getApiBaseUrl()
                + "/activities/" + getIntent().getStringExtra(ACTIVITY_ID) + "/comments";
        // Filled by the background work and read by the receiver; it is handed to the adapter only
        // once the result arrives.
        final List<String> lines = new ArrayList<>();
        // The Handler is created in onCreate on the main thread, so onReceiveResult, and with it
        // adapter.addAll, runs on that thread.
        JsonServiceProvider.runInBackground(new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only code 3 adds the lines; any other code leaves the list empty.
                if (resultCode == 3) {
                    adapter.addAll(lines);
                }
            }
        }, new JsonServiceProvider.Work() {
            @Override
            public void run() throws Exception {
                // The TypeToken supplies the generic type List<JsonObject> for the parsed
                // response.
                List<JsonObject> comments = JsonServiceProvider.getInstance().execute("GET", url, null, new TypeToken<List<JsonObject>>() {}.getType());
                for (JsonObject comment : comments) {
                    // Each comment needs "userId" and "text"; if either is missing, get returns
                    // null and getAsString throws. The name is looked up per comment with a query
                    // on this thread.
                    lines.add(userName(comment.get("userId").getAsString()) + ": " + comment.get("text").getAsString());
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private String userName(String userId) {
        // Asks the provider for first_name and last_name, so indexes 0 and 1 below follow this
        // projection.
        Cursor cursor = getContentResolver().query(UserTable.buildGetByUserId(userId), new String[]{"first_name", "last_name"}, null, null, null);
        try {
            // No cursor or no row falls back to the raw user id; otherwise the name comes from a
            // User built from the first and last name.
            return cursor != null && cursor.moveToFirst()
                    ? User.createUserForCircularPersonView(userId, cursor.getString(0), cursor.getString(1), null, null).getName() : userId;
        } finally {
            // Closed in finally, so the cursor is released even when building the name throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
