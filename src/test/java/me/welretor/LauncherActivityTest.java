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

import me.welretor.testing.StandIn;
import me.welretor.ui.channels.topicchannel.TopicChannelListActivity;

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
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SignInChooseAccountActivity.class.getName(), next.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(SignInChooseAccountActivity.class, next).setup().get();
        StringBuilder screen = new StringBuilder();
        collectTexts(picker.getWindow().getDecorView(), screen);
        System.out.println("Screen of " + picker.getClass().getSimpleName() + ":\n" + screen);
        assertTrue(screen.toString().contains(picker.getString(R.string.signin_choose_account_title)));
    }

    @Test
    public void runsTheSignInStepsThenListsTheScreensOfTheEvent() {
        ShadowActivity launcher = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        Intent chooseAccount = launcher.getNextStartedActivity();
        // The chosen account needs a password: its user name is kept, nobody is signed in.
        StateManager.keepUsername(mContext, "ann@welretor.test");
        launcher.receiveResult(chooseAccount, Activity.RESULT_OK, null);
        Intent password = launcher.getNextStartedActivity();
        assertEquals(SigninEnterPasswordActivity.class.getName(), password.getComponent().getClassName());

        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
        StateManager.clearSharedPref(mContext, true);
        launcher.receiveResult(password, Activity.RESULT_OK, null);
        Intent eventPicker = launcher.getNextStartedActivity();
        assertEquals(SignInEventPickerActivity.class.getName(), eventPicker.getComponent().getClassName());

        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
        launcher.receiveResult(eventPicker, Activity.RESULT_OK, null);
        assertNull(launcher.getNextStartedActivity());
        ListView screens = (ListView) launcher.getContentView();
        screens.performItemClick(screens.getAdapter().getView(2, null, screens), 2, 2);
        assertEquals(TopicChannelListActivity.class.getName(), launcher.getNextStartedActivity().getComponent().getClassName());
        screens.performItemClick(screens.getAdapter().getView(4, null, screens), 4, 4);
        assertTrue(launcher.getNextStartedActivity().getBooleanExtra(SignInEventPickerActivity.FROM_MAIN_ACTIVITY_KEY, false));
    }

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
