/*
 * Walks the request-meeting flow for a user built in the test. The recreated screen first lists
 * three rows, and clicking the first row swaps the list for another view whose third child sets
 * the 1 hour length. A one-row list then picks the user, the next menu item brings in time slots,
 * and clicking a slot shows a summary one hour long. Finally a null user must make activity setup
 * throw.
 */
package me.welretor.ui.requestmeeting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import me.welretor.R;
import me.welretor.model.User;
import me.welretor.testing.StandIn;
import me.welretor.util.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestMeetingTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void meetingIsRequestedForAChosenLengthAndSlot() {
        StandIn.server();
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
        User hiro = User.createUserForCircularPersonView("32", "Hiro", "Sato", null, null);
        hiro.setTitle("Head of Sales");
        // Recreated, as after a rotation, the screen still holds one main list.
        RequestMeetingActivity meeting = Robolectric.buildActivity(RequestMeetingActivity.class,
                RequestMeetingActivity.createRequestMeetingActivityIntent(mContext, hiro)).setup().recreate().get();
        // rows gives null while the main view is not a RecyclerView, so the null check must come
        // before the child count.
        StandIn.idleUntil(() -> rows(meeting) != null && rows(meeting).getChildCount() == 3);
        assertEquals(1, ((ViewGroup) meeting.findViewById(R.id.root_container)).getChildCount());
        assertEquals("15 minute meeting", text(rows(meeting).getChildAt(0), R.id.detail_text));
        assertEquals("Anyone available", text(rows(meeting).getChildAt(1), R.id.name));

        rows(meeting).getChildAt(0).performClick();
        // The list is gone here. The third child of the view that replaced it is clicked, and the
        // list that comes back names the 1 hour length.
        StandIn.idleUntil(() -> rows(meeting) == null);
        ((ViewGroup) content(meeting)).getChildAt(2).performClick();
        StandIn.idleUntil(() -> rows(meeting) != null && rows(meeting).getChildCount() == 3);
        assertEquals("1 hour meeting", text(rows(meeting).getChildAt(0), R.id.detail_text));

        // Clicking the second row narrows the list to one row. Clicking that row puts the chosen
        // user into the second row.
        rows(meeting).getChildAt(1).performClick();
        StandIn.idleUntil(() -> rows(meeting).getChildCount() == 1);
        rows(meeting).getChildAt(0).performClick();
        StandIn.idleUntil(() -> rows(meeting).getChildCount() == 3 && "Hiro Sato".equals(text(rows(meeting).getChildAt(1), R.id.name)));
        assertEquals("Head of Sales", text(rows(meeting).getChildAt(1), R.id.title));

        shadowOf(meeting).clickMenuItem(R.id.next);
        // The wait ends when the adapter is a RequestMeetingTimeAdapter with five laid-out rows.
        // Rows 0 and 3 carry a day label and row 1 carries a time slot.
        StandIn.idleUntil(() -> rows(meeting).getAdapter() instanceof RequestMeetingTimeAdapter && rows(meeting).getChildCount() == 5);
        assertTrue(text(rows(meeting).getChildAt(0), R.id.current_day).length() > 0);
        assertTrue(text(rows(meeting).getChildAt(3), R.id.current_day).length() > 0);
        TextView slot = rows(meeting).getChildAt(1).findViewById(R.id.time_slot);
        // The slot view's tag holds its start Date, which the summary check below uses.
        Date start = (Date) slot.getTag();
        slot.performClick();
        StandIn.idleUntil(() -> content(meeting).findViewById(R.id.time) != null);
        assertEquals("Hiro Sato", text(content(meeting), R.id.user_name));
        assertEquals("Head of Sales", text(content(meeting), R.id.title));
        // The end is start plus 3600000 ms, one hour, matching the chosen length. A start at 10:00
        // gives an end at 11:00, both formatted by DateUtils.getTimeString.
        assertEquals(DateUtils.getShortDayDateString(start) + ", " + DateUtils.getTimeString(start) + " – "
                + DateUtils.getTimeString(new Date(start.getTime() + 3600000)), text(content(meeting), R.id.time));
        shadowOf(meeting).clickMenuItem(R.id.finished);
        assertTrue(meeting.isFinishing());

        // Only building and setting up the activity is inside the lambda, so the
        // IllegalArgumentException must come from starting it with no user.
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(RequestMeetingActivity.class,
                RequestMeetingActivity.createRequestMeetingActivityIntent(mContext, null)).setup());
    }

    private static View content(RequestMeetingActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.root_container)).getChildAt(0);
    }

    private static RecyclerView rows(RequestMeetingActivity activity) {
        View content = content(activity);
        return content instanceof RecyclerView ? (RecyclerView) content : null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
