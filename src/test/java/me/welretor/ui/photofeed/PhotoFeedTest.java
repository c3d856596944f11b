/*
 * Drives the photo feed under Robolectric, signed in by setUp before each test. The one test
 * checks the first page of 10 cells and scrolls until 12 are loaded. It follows a tap into the
 * comments screen, then posts a photo from the update screen and checks that the new first cell's
 * image URL serves the posted bytes. It ends by signing in again with another third value, which
 * must hide the add-photo button. Robolectric records the activities the app starts instead of
 * launching them, so each next screen is built from the intent on its starter's shadow.
 */
package me.welretor.ui.photofeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import me.welretor.R;
import me.welretor.testing.StandIn;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoFeedTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.server();
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
    }

    @Test
    public void feedPagesOpensCommentsAndPostsAPhoto() throws IOException {
        PhotoFeedFragmentActivity feed = open();
        GridView grid = feed.findViewById(android.R.id.list);
        // The count says the first page of 10 arrived. More than one laid-out child is needed
        // because the checks below read cells 0 and 1.
        StandIn.idleUntil(() -> grid.getCount() == 10 && grid.getChildCount() > 1);
        assertEquals("Photos", feed.getSupportActionBar().getTitle());
        assertEquals("5", text(grid.getChildAt(0), R.id.photo_feed_likes_text));
        assertEquals("2", text(grid.getChildAt(0), R.id.photo_feed_comment_text));
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.photo_feed_comment_text).getVisibility());

        // The test expects that moving the selection to position 9, the last of the 10 loaded
        // cells, brings in more items, 12 in all.
        grid.setSelection(9);
        StandIn.idleUntil(() -> grid.getCount() == 12);

        // This clicks position 0 with a null view and id 0, and the next line builds the comments
        // activity from the intent this click records.
        grid.performItemClick(null, 0, 0);
        CheckinCommentsFragmentActivity comments = Robolectric.buildActivity(CheckinCommentsFragmentActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        StandIn.idleUntil(() -> listOf(comments).getCount() == 2);
        assertEquals("Ben Ito: Looks great", listOf(comments).getItemAtPosition(0));

        feed.findViewById(R.id.photo_feed_add_photo).performClick();
        UpdateFragmentActivity update = Robolectric.buildActivity(UpdateFragmentActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        update.findViewById(R.id.update_choose_photo).performClick();
        File photo = File.createTempFile("photo", ".png");
        // The temp file is deleted when the JVM exits. Its bytes are what the served image URL
        // must return at the end.
        photo.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        // This answers the picker intent started by the click above with RESULT_OK and the file's
        // Uri as data, as a picker app would.
        shadowOf(update).receiveResult(shadowOf(update).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) update.findViewById(R.id.update_text)).setText("Our booth");
        update.findViewById(R.id.update_post).performClick();
        // The update screen must finish first. Only then does the test wait for the feed to reach
        // 13, the 12 seen before plus the new post.
        StandIn.idleUntil(update::isFinishing);
        StandIn.idleUntil(() -> grid.getCount() == 13);
        // The posted photo comes back as a picture the server serves, as the seed's do.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(((Cursor) grid.getItemAtPosition(0)).getString(5)));
        assertTrue(fetch(((Cursor) grid.getItemAtPosition(1)).getString(5)).length > 0);

        // This signs in again with the same email and password but "300" as the third value. A
        // feed opened afterwards must hide its add-photo button.
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "300");
        assertEquals(View.GONE, open().findViewById(R.id.photo_feed_add_photo).getVisibility());
    }

    private PhotoFeedFragmentActivity open() {
        return Robolectric.buildActivity(PhotoFeedFragmentActivity.class,
                new Intent(mContext, PhotoFeedFragmentActivity.class).putExtra("TITLE", "Photos")).setup().get();
    }

    /**
     * Reads the whole response body. An HTTP error or an unreachable server surfaces as
     * IOException and fails the test.
     */
    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static ListView listOf(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
