/*
 * Drives LauncherActivity from a cold start. The first test follows it to the account picker and
 * prints the visible texts there. The second plays the sign-in chain of account, password and
 * event picker by feeding results back to the launcher, then walks the event's list of screens
 * down to a meeting request. StandIn.server() runs before each test, and StandIn.signIn and
 * StateManager calls set the state each later step reads, so the order of calls inside the second
 * test matters.
 */
package me.welretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import me.welretor.model.User;
import me.welretor.testing.StandIn;
import me.welretor.ui.channels.topicchannel.TopicChannelListActivity;
import me.welretor.ui.exhibitor.product.ProductGridFragment;
import me.welretor.ui.exhibitor.product.ProductGridFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.requestmeeting.RequestMeetingActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.server();
    }

    /** The README's start command: starts the app and prints what its first screen shows. */
    @Test
    public void startsOnTheAccountPicker() {
        // setup() runs create, start and resume, and by then the launcher has already fired the
        // intent checked next.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SignInChooseAccountActivity.class.getName(), next.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(SignInChooseAccountActivity.class, next).setup().get();
        StringBuilder screen = new StringBuilder();
        collectTexts(picker.getWindow().getDecorView(), screen);
        System.out.println("Screen of " + picker.getClass().getSimpleName() + ":\n" + screen);
        // Only the title string is checked; the printed screen text is there for a reader, not for
        // an assertion.
        assertTrue(screen.toString().contains(picker.getString(R.string.signin_choose_account_title)));
    }

    @Test
    public void runsTheSignInStepsThenOpensTheScreensOfTheEvent() {
        ShadowActivity launcher = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        Intent chooseAccount = launcher.getNextStartedActivity();
        // The chosen account needs a password: its user name is kept, nobody is signed in.
        StateManager.keepUsername(mContext, "ann@welretor.test");
        // receiveResult hands RESULT_OK back to the launcher as if the started screen had
        // finished, so the launcher picks its next screen from the stored state.
        launcher.receiveResult(chooseAccount, Activity.RESULT_OK, null);
        Intent password = launcher.getNextStartedActivity();
        assertEquals(SigninEnterPasswordActivity.class.getName(), password.getComponent().getClassName());

        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
        // Clearing with true keeps the signed-in user but drops the rest of the stored state, and
        // the launcher answers by opening the event picker.
        StateManager.clearSharedPref(mContext, true);
        launcher.receiveResult(password, Activity.RESULT_OK, null);
        Intent eventPicker = launcher.getNextStartedActivity();
        assertEquals(SignInEventPickerActivity.class.getName(), eventPicker.getComponent().getClassName());

        // Signing in again without a clear leaves the full state, so the launcher starts no other
        // screen and shows its own list.
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
        launcher.receiveResult(eventPicker, Activity.RESULT_OK, null);
        assertNull(launcher.getNextStartedActivity());
        // The launcher's content view is the list itself. Positions are fixed by its adapter: 2
        // opens topic channels, and 4 reopens the event picker with the main-activity flag set.
        ListView screens = (ListView) launcher.getContentView();
        // performItemClick takes the row view, its position and its id; here the id simply repeats
        // the position.
        screens.performItemClick(screens.getAdapter().getView(2, null, screens), 2, 2);
        assertEquals(TopicChannelListActivity.class.getName(), launcher.getNextStartedActivity().getComponent().getClassName());
        screens.performItemClick(screens.getAdapter().getView(4, null, screens), 4, 4);
        assertTrue(launcher.getNextStartedActivity().getBooleanExtra(SignInEventPickerActivity.FROM_MAIN_ACTIVITY_KEY, false));

        // The event's exhibitors and sessions follow, by name.
        assertEquals("Acme Robotics", screens.getAdapter().getItem(5));
        // Row 5 is an exhibitor, and its click passes the exhibitor uid to the product grid.
        screens.performItemClick(screens.getAdapter().getView(5, null, screens), 5, 5);
        Intent products = launcher.getNextStartedActivity();
        assertEquals(ProductGridFragmentActivity.class.getName(), products.getComponent().getClassName());
        assertEquals("701", products.getStringExtra(ProductGridFragment.ARG_EXHIBITOR_UID));
        assertEquals("Opening Keynote", screens.getAdapter().getItem(8));
        screens.performItemClick(screens.getAdapter().getView(8, null, screens), 8, 8);
        // The started intent is built into a real activity so that the session screen and its
        // title can be inspected.
        ItemDetailsFragmentActivity session = Robolectric.buildActivity(ItemDetailsFragmentActivity.class,
                launcher.getNextStartedActivity()).setup().get();
        assertEquals("Opening Keynote", session.getTitle().toString());

        // An attendee's profile requests a meeting with that attendee.
        ViewGroup attendees = session.findViewById(R.id.session_detail_showup_horizontalPersonView);
        // Waits until the first child group of the attendee view holds three views before clicking
        // its first one.
        StandIn.idleUntil(() -> ((ViewGroup) attendees.getChildAt(0)).getChildCount() == 3);
        ((ViewGroup) attendees.getChildAt(0)).getChildAt(0).performClick();
        ProfileDisplayFragmentActivity profile = Robolectric.buildActivity(ProfileDisplayFragmentActivity.class,
                shadowOf(session).getNextStartedActivity()).setup().get();
        TextView name = profile.findViewById(R.id.profile_name);
        // The menu click needs the profile to be loaded, and a non-empty name shows that it is.
        StandIn.idleUntil(() -> name.getText().length() > 0);
        shadowOf(profile).clickMenuItem(R.id.profile_request_meeting);
        Intent meeting = shadowOf(profile).getNextStartedActivity();
        assertEquals(RequestMeetingActivity.class.getName(), meeting.getComponent().getClassName());
        User requestee = (User) meeting.getSerializableExtra(RequestMeetingActivity.USER);
        // The meeting request must carry the same user id and name that the profile screen shows.
        assertEquals(profile.getProfileUserId(), requestee.getUserId());
        assertEquals(name.getText().toString(), requestee.getName());
    }

    /**
     * Walks the tree depth-first and collects each non-empty text. An invisible or gone view skips
     * its whole subtree, so a GONE layout hides every label inside it.
     */
    private static void collectTexts(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
