/*
 * Drives badge scanning for session 501 of event 200 as a signed-in user. Scans are fed to the
 * scanner view and checked in three places: the on-screen count, the local scan table and the
 * server. The scanned-user list is then checked for the names it shows. Each test starts a fresh
 * server and signs in first, and each scan wait checks both the count label and the locally synced
 * total.
 */
package me.welretor.ui.agenda;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.welretor.R;
import me.welretor.db.dao.AttendeeScanDAO;
import me.welretor.db.spec.AttendeeScan;
import me.welretor.job.AttendeeScanJob;
import me.welretor.testing.StandIn;
import me.welretor.ui.agenda.attendeescan.AttendeeScanActivity;
import me.welretor.ui.agenda.attendeescan.ScannedUserListActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttendeeScanTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = StandIn.server();
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
    }

    @Test
    public void scansBadgesCountsThemAndOpensTheList() {
        // Opens the session page and follows its scan-badges menu item; the activity under test is
        // built from the intent that item started, so it carries the session it needs.
        ItemDetailsFragmentActivity session = Robolectric.buildActivity(ItemDetailsFragmentActivity.class,
                ItemDetailsFragmentActivity.createItemDetailsIntent("501", mContext)).setup().get();
        shadowOf(session).clickMenuItem(R.id.session_scan_badges);
        ActivityController<AttendeeScanActivity> controller = Robolectric.buildActivity(AttendeeScanActivity.class,
                shadowOf(session).getNextStartedActivity()).setup();
        AttendeeScanActivity activity = controller.get();
        ZBarScannerView scanner = activity.findViewById(R.id.scan_user_view);
        TextView count = activity.findViewById(R.id.scanned_user_count);

        scanner.scan("dd://15");
        StandIn.idleUntil(() -> "1 Scanned".equals(count.getText().toString()) && synced() == 1);
        assertEquals("15", mServer.scans().get(0).get("scannedUserId").getAsString());
        // A successful scan also vibrates for 150 ms.
        assertEquals(150, shadowOf((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The camera restarts a second after a scan; this badge is parsed by the event's expression.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This badge carries the user id after ID:, here 33, which the server check below expects.
        scanner.scan("NAME:Ivy ID:33");
        StandIn.idleUntil(() -> "2 Scanned".equals(count.getText().toString()) && synced() == 2);
        assertEquals("33", mServer.scans().get(1).get("scannedUserId").getAsString());

        // A blank scan or a badge with no identifier restarts the camera a second later as well.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        scanner.scan(" ");
        assertNull(ShadowToast.getLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        scanner.scan("dd://");
        assertEquals(mContext.getString(R.string.scan_invalid), ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        scanner.scan("dd://20");
        // Third valid scan, so the label reaches 3.
        StandIn.idleUntil(() -> "3 Scanned".equals(count.getText().toString()) && synced() == 3);

        shadowOf(activity).clickMenuItem(R.id.view_all_scan);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannedUserListActivity.class.getName(), started.getComponent().getClassName());
        // The count travels to the list screen as the string "3", not a number.
        assertEquals("3", started.getStringExtra("attendeeScanCount"));
    }

    @Test
    public void missingSessionShowsToastAndCloses() {
        // Built without an intent, so there is no session id; the screen shows a toast and
        // finishes at once.
        AttendeeScanActivity activity = Robolectric.buildActivity(AttendeeScanActivity.class).setup().get();
        assertEquals("Session has invalid identifier", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scannedListShowsStoredFetchedAndUnknownUsers() {
        long now = System.currentTimeMillis();
        // Three scans are stored directly through the job for users 15, 20 and 9999; the list is
        // expected to show "Finn Moss", "Ben Ito" and a row labelled "Attendee".
        new AttendeeScanJob("501", "15", "dd://15", "200", "s1", now).run();
        new AttendeeScanJob("501", "20", "dd://20", "200", "s2", now).run();
        new AttendeeScanJob("501", "9999", "dd://9999", "200", "s3", now).run();

        ScannedUserListActivity activity = Robolectric.buildActivity(ScannedUserListActivity.class,
                ScannedUserListActivity.createIntent(mContext, "501", "3")).setup().get();
        RecyclerView list = activity.findViewById(R.id.scanned_user_list_recycler_view);
        // Waits until Finn Moss is listed, then checks the other two names without waiting.
        StandIn.idleUntil(() -> names(list).contains("Finn Moss"));
        assertTrue(names(list).contains("Ben Ito"));
        assertTrue(names(list).contains("Attendee"));
        assertEquals("3 Attendees scanned", activity.getSupportActionBar().getSubtitle().toString());
    }

    /** Scans of the session stored locally and marked synced. */
    private static int synced() {
        int synced = 0;
        // Reads the local table afresh on each call, so it can sit inside an idleUntil condition.
        for (AttendeeScan scan : new AttendeeScanDAO().getAllAttendeesBySession("501", "200")) {
            synced += scan.getSyncStatus() == AttendeeScan.SYNCED ? 1 : 0;
        }
        return synced;
    }

    private static String names(RecyclerView list) {
        // Measuring the list and laying it out to 1000 by 2000 pixels makes it create child views
        // for the rows that fit in that area.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Names are joined with '|' so callers can test membership with contains.
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.person_name)).getText()).append('|');
        }
        return names.toString();
    }
}
