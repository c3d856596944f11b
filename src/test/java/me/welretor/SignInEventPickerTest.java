/*
 * Robolectric tests of SignInEventPickerActivity. They cover how it lists upcoming and past events
 * under headers, switches the stored event when a row is clicked, picks a lone event by itself,
 * offers to add an event when there are none, and logs out after a confirmation. Each test sets up
 * a signed-in state first, then starts the picker with or without the main-activity flag. It waits
 * with StandIn.idleUntil for asynchronous loading before checking views, EventConfigManager,
 * StateManager and the item table.
 */
package me.welretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.GlobalUser;
import me.welretor.testing.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInEventPickerTest {
    private Context mContext;

    @Before
    public void setUp() {
        StandIn.server();
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets FROM_MAIN_ACTIVITY_KEY, the same extra LauncherActivityTest expects when the launcher
     * reopens the picker.
     */
    private SignInEventPickerActivity startPicker(boolean fromMainActivity) {
        return Robolectric.buildActivity(SignInEventPickerActivity.class, new Intent(mContext, SignInEventPickerActivity.class)
                .putExtra(SignInEventPickerActivity.FROM_MAIN_ACTIVITY_KEY, fromMainActivity)).setup().get();
    }

    /**
     * The list gets an adapter only once events have loaded, so a non-null adapter is the signal
     * to go on.
     */
    private static ListAdapter idleUntilListed(Activity activity) {
        ListView list = activity.findViewById(R.id.signin_event_list);
        StandIn.idleUntil(() -> list.getAdapter() != null);
        return list.getAdapter();
    }

    private List<String> itemNames() {
        List<String> names = new ArrayList<>();
        // Reads only the name column of the item table; try-with-resources closes the cursor even
        // if the loop throws.
        try (Cursor cursor = mContext.getContentResolver().query(ItemTable.CONTENT_URI, new String[]{"name"}, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /**
     * Finishing is not enough: the picker must also have set RESULT_OK.
     */
    private static void idleUntilFinished(Activity activity) {
        StandIn.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void pickerListsUpcomingAndPastEventsAndSwitchesToTheChosenOne() {
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "100");
        SignInEventPickerActivity activity = startPicker(false);
        ListAdapter adapter = idleUntilListed(activity);
        ListView list = activity.findViewById(R.id.signin_event_list);
        // One slot per adapter row, headers and spacers included.
        String[] rows = new String[adapter.getCount()];
        View[] views = new View[rows.length];
        for (int i = 0; i < rows.length; i++) {
            views[i] = adapter.getView(i, null, list);
            TextView name = views[i].findViewById(R.id.signin_event_name);
            // Header and spacer rows have no name view, so their text is read from the row itself;
            // row 0 gives the upcoming-events header.
            rows[i] = name != null ? name.getText().toString() : ((TextView) views[i]).getText().toString();
        }
        // Expected rows: a header, two upcoming events, an empty spacer, a header, then one past
        // event.
        assertEquals("[Upcoming events, Robotics Expo, Design Forum, , Past events, Spring Summit]", Arrays.toString(rows));
        // Only the past event's row marks the current event, which is the one signIn was given.
        assertEquals(View.VISIBLE, views[5].findViewById(R.id.signin_current_event_indicator_view).getVisibility());
        assertEquals(View.INVISIBLE, views[1].findViewById(R.id.signin_current_event_indicator_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.signin_add_event_layout).getVisibility());

        // Clicking the first upcoming event finishes the picker with OK, stores event 200 and
        // reloads the items: the new event's session is present and the old event's is gone.
        views[1].performClick();
        idleUntilFinished(activity);
        assertEquals("200", EventConfigManager.getInstance(mContext).getEventConfig().getId());
        List<String> names = itemNames();
        assertNotNull(StateManager.getGlobalUser(mContext));
        assertTrue(names.contains("Opening Keynote"));
        assertFalse(names.contains("Looking Back"));
    }

    @Test
    public void pickerChoosesTheOnlyEventByItself() {
        StandIn.signIn("ben@welretor.test", null, "200");
        // As the sign-in screens leave it: signed in, no event chosen.
        StateManager.clearSharedPref(mContext, true);
        // With a single event available, the picker finishes without any row being clicked.
        SignInEventPickerActivity activity = startPicker(false);
        idleUntilFinished(activity);
        assertEquals("200", EventConfigManager.getInstance(mContext).getEventConfig().getId());
        assertTrue(itemNames().contains("Robots in Retail"));
    }

    @Test
    public void anEmptyEventListOffersToAddAnEvent() throws Exception {
        // The identity service lets in an account that has no event yet.
        StateManager.setGlobalUser(mContext, JsonServiceProvider.getInstance().execute("POST",
                JsonServiceProvider.getInstance().getServiceInfo().getIdentityBaseUrl() + "/authenticate",
                Map.of("email", "finn@welretor.test", "password", "finn-pass-1"), GlobalUser.class));
        // The global user comes from a direct POST to the identity service's authenticate
        // endpoint, so no sign-in screen has stored anything else.
        SignInEventPickerActivity activity = startPicker(false);
        View addEventLayout = activity.findViewById(R.id.signin_add_event_layout);
        // The add-event layout becomes visible only after loading. Then the list is gone, and the
        // add button opens the web OAuth screen.
        StandIn.idleUntil(() -> addEventLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.signin_event_list).getVisibility());
        activity.findViewById(R.id.signin_add_event_button).performClick();
        assertEquals(WebOAuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutAsksThenClearsTheStateAndRestartsSignIn() {
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
        SignInEventPickerActivity activity = startPicker(true);
        idleUntilListed(activity);
        // The options menu is built on a RoboMenu so that items can be selected without a real
        // action bar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The add item opens web OAuth without finishing the picker, so the logout below still
        // works on a live activity.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_add));
        assertEquals(WebOAuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_logout));
        // The positive button confirms the logout, and the clearing then finishes the activity
        // asynchronously.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil(activity::isFinishing);

        // Unlike the keep-user clear used in the sign-in tests, logout drops both the global user
        // and the user name, and restarts at the launcher.
        assertNull(StateManager.getGlobalUser(mContext));
        assertNull(StateManager.getUsername(mContext));
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
