/*
 * Opens the profile activity for user id "31" after the StandIn server and sign-in calls. It waits
 * for the name view to show the expected name, then checks the action-bar title, which repeats
 * that name, and the title and company views.
 */
package me.welretor.ui.phone;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.welretor.R;
import me.welretor.testing.StandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileShowsTheLocalUser() {
        StandIn.server();
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
        ProfileDisplayFragmentActivity profile = Robolectric.buildActivity(ProfileDisplayFragmentActivity.class,
                ProfileDisplayFragmentActivity.createProfileActivityIntent("31", RuntimeEnvironment.getApplication())).setup().get();
        TextView name = profile.findViewById(R.id.profile_name);
        // The title and company views are read only after this wait succeeds, so they are checked
        // once the screen is filled, not right after setup.
        StandIn.idleUntil(() -> "Grace Hall".equals(name.getText().toString()));
        assertEquals("Grace Hall", profile.getSupportActionBar().getTitle());
        assertEquals("Professor", ((TextView) profile.findViewById(R.id.profile_title)).getText().toString());
        assertEquals("Lakeside University", ((TextView) profile.findViewById(R.id.profile_company)).getText().toString());
    }
}
