/*
 * Drives the session details screen under Robolectric, with a test user signed in before each
 * test. Each test opens ItemDetailsFragmentActivity for an item id through open, picks a pager
 * fragment with page, and reads or clicks views through text and find. It waits with
 * StandIn.idleUntil for anything that loads asynchronously. The bookmark test also picks the event
 * again and feeds the intents the app started to AgendaAlarmService, expecting the scheduled alarm
 * count to follow the number of bookmarks: 2, still 2, then 1.
 */
package me.welretor.ui.agenda.details;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import me.welretor.R;
import me.welretor.SignInEventPickerActivity;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.testing.StandIn;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionDetailsTest {
    /**
     * Application context from Robolectric, used to build intents and to reach the shared
     * AlarmManager in alarmsAfterStartedServices.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void setUp() {
        // Kept so tests can check server-side effects, such as the bookmark list for the signed-in
        // account.
        mServer = StandIn.server();
        // Signs in before every test so the screens load that account's data.
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
    }

    @Test
    public void aboutTabShowsTheSessionOpensItsLinksAndBookmarksIt() {
        ItemDetailsFragmentActivity activity = open("501");
        View about = page(activity, SessionAboutFragment.class).getView();
        assertEquals("Opening Keynote", text(about, R.id.about_card_title));
        // Starts 09:00 UTC, shown in the event's zone, Asia/Tokyo.
        assertTrue(text(about, R.id.about_card_subtitle).matches(".*, 6:00 PM - .*\nMain Hall"));
        WebView description = about.findViewById(R.id.about_card_description);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Welcome"));

        ((View) find(about.findViewById(R.id.session_about_speakers_card), "Grace Hall").getParent()).performClick();
        // getNextStartedActivity takes the oldest queued intent. It must be read here, before the
        // link click queues another one.
        Intent speaker = shadowOf(activity).getNextStartedActivity();
        find(about.findViewById(R.id.session_about_links_card), "Keynote slides").performClick();
        assertEquals("http://127.0.0.1:8089/assets/files/keynote.pdf", shadowOf(activity).getNextStartedActivity().getDataString());

        View attendees = about.findViewById(R.id.session_attendees_card);
        // The attendees card turns visible only after the show-ups arrive, so the count below is
        // read after this wait.
        StandIn.idleUntil(() -> attendees.getVisibility() == View.VISIBLE);
        // Three people are expected inside the first child of the horizontal person view.
        assertEquals(3, ((ViewGroup) ((ViewGroup) about.findViewById(R.id.session_detail_showup_horizontalPersonView)).getChildAt(0)).getChildCount());

        TextView button = about.findViewById(R.id.contextual_button);
        assertEquals("Bookmark", button.getText().toString());
        button.performClick();
        // The label flips from "Bookmark" to "Bookmarked" only after the toggle completes, which
        // is why the server check follows this wait.
        StandIn.idleUntil(() -> "Bookmarked".equals(button.getText().toString()));
        assertTrue(mServer.bookmarks("ann@welretor.test").contains("501"));

        // Builds the speaker screen from the intent saved earlier.
        View speakerView = Robolectric.buildActivity(ItemDetailsFragmentActivity.class, speaker).setup().get().getWindow().getDecorView();
        assertEquals("Grace Hall", text(speakerView, R.id.speaker_name));
        assertEquals("Professor of robotics.", text(speakerView, R.id.speaker_description).trim());
    }

    @Test
    public void activityTabListsTheFeedAndLoadsShowups() {
        ItemDetailsFragmentActivity activity = open("501");
        SessionActivityFragment feed = page(activity, SessionActivityFragment.class);
        // The feed's list is cursor-backed, so the item at position 0 is the Cursor moved to that
        // row.
        StandIn.idleUntil(() -> feed.getAbsListView().getCount() == 2);
        Cursor first = (Cursor) feed.getAbsListView().getItemAtPosition(0);
        assertEquals("Great start!", first.getString(first.getColumnIndex("text")));
    }

    @Test
    public void bookmarksComeBackWithTheEventAndTheAlarmsFollowThem() throws ReflectiveOperationException {
        toggleBookmark("501", "Bookmarked");
        toggleBookmark("502", "Bookmarked");
        // One alarm per bookmarked session: two bookmarks, two alarms.
        assertEquals(2, alarmsAfterStartedServices());

        SignInEventPickerActivity picker = Robolectric.buildActivity(SignInEventPickerActivity.class).setup().get();
        ListView events = picker.findViewById(R.id.signin_event_list);
        StandIn.idleUntil(() -> events.getAdapter() != null);
        // Clicks the row at index 1 of the event list, then waits for the picker to finish.
        events.getAdapter().getView(1, null, events).performClick();
        StandIn.idleUntil(picker::isFinishing);
        // A freshly opened session 501 already shows "Bookmarked", so the bookmark came back after
        // picking the event again.
        assertEquals("Bookmarked", text(page(open("501"), SessionAboutFragment.class).getView(), R.id.contextual_button));
        assertEquals(2, alarmsAfterStartedServices());

        toggleBookmark("502", "Bookmark");
        // Removing one of the two bookmarks leaves one scheduled alarm.
        assertEquals(1, alarmsAfterStartedServices());
    }

    /**
     * Opens a fresh screen and clicks the contextual button once. Because it waits for the label
     * shown, the same helper bookmarks ("Bookmarked") or unbookmarks ("Bookmark"), depending on
     * the current state.
     */
    private void toggleBookmark(String itemId, String shown) {
        TextView button = page(open(itemId), SessionAboutFragment.class).getView().findViewById(R.id.contextual_button);
        button.performClick();
        StandIn.idleUntil(() -> shown.equals(button.getText().toString()));
    }

    /** Hands the alarm intents the app started, in order, to the service; returns the alarms then set. */
    private int alarmsAfterStartedServices() throws ReflectiveOperationException {
        AgendaAlarmService service = Robolectric.buildService(AgendaAlarmService.class).create().get();
        // onHandleIntent is called through reflection; getDeclaredMethod finds it only if
        // AgendaAlarmService itself declares it.
        Method handle = AgendaAlarmService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Each getNextStartedService call removes one intent from the queue. A later call
        // therefore handles only intents started since this one.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Intents for other services are taken off the queue but not handled.
            if (AgendaAlarmService.class.getName().equals(started.getComponent().getClassName())) {
                handle.invoke(service, started);
            }
        }
        // Counts every alarm currently scheduled in the shadow AlarmManager, including alarms set
        // by earlier calls.
        return shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    private ItemDetailsFragmentActivity open(String itemId) {
        return Robolectric.buildActivity(ItemDetailsFragmentActivity.class,
                ItemDetailsFragmentActivity.createItemDetailsIntent(itemId, mContext)).setup().get();
    }

    /**
     * Returns the first attached fragment of the given type. If there is none it throws
     * AssertionError naming the type, so the test fails clearly.
     */
    private static <T extends Fragment> T page(ItemDetailsFragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    private static String text(View root, int id) {
        // Throws if the id is absent or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text equals the given text exactly. It returns null if there is no match, so a caller
     * that clicks the result fails with a NullPointerException.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
