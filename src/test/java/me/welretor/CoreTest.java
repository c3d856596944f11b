/*
 * Robolectric tests of app-wide plumbing. They check that injection fills the fields the DAOs, an
 * activity and a view depend on, and that one job manager is shared. They check the date,
 * event-sorting and email-pattern helpers at their edges. They also check that clearing shared
 * preferences keeps or drops the signed-in user as asked, while the install id and the login-flow
 * flags survive. Private fields are read through the reflective field helper, so these tests
 * depend on the exact field names.
 */
package me.welretor;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.dao.SessionNoteDAO;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.GlobalUser;
import me.welretor.ui.agenda.attendeescan.AttendeeScanActivity;
import me.welretor.ui.notes.NoteCard;
import me.welretor.util.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * The Robolectric application context, used by every test for preferences and views.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void objectGraphFillsEveryInjectedField() throws Exception {
        // The DAOs and the NoteCard are never injected by hand here, so building them must fill
        // their fields; the activity is injected explicitly.
        assertNotNull(field(new ProductDao("1"), "mDDSquidDatabase"));
        assertNotNull(field(new SessionNoteDAO(), "mDDSquidDatabase"));
        AttendeeScanActivity activity = new AttendeeScanActivity();
        WelreTorApplication.getInstance().inject(activity);
        Object jobManager = field(activity, "mApiJobManager");
        assertNotNull(jobManager);
        // assertSame, not assertEquals: the activity and the view must hold one and the same job
        // manager instance.
        assertSame(jobManager, field(new NoteCard(mContext), "mApiJobManager"));
    }

    @Test
    public void pastDatesEventOrderAndEmailPattern() {
        // A minute on either side of now keeps both checks clear of the time that passes while the
        // test runs.
        assertTrue(DateUtils.isInPast(new Date(System.currentTimeMillis() - 60000)));
        assertFalse(DateUtils.isInPast(new Date(System.currentTimeMillis() + 60000)));

        // Parsed with the app's own Gson, so the JSON keys must match Admin's fields; the middle
        // event has no startDate at all.
        List<Admin> events = JsonServiceProvider.GSON.fromJson(
                "[{\"id\":\"late\",\"startDate\":3000},{\"id\":\"none\"},{\"id\":\"early\",\"startDate\":1000}]",
                new TypeToken<List<Admin>>() {}.getType());
        Admin.sortEventsByStartDate(events);
        assertEquals("early", events.get(0).getId());
        assertEquals("late", events.get(1).getId());
        // Events are sorted by ascending start date, and the event with no date goes last.
        assertEquals("none", events.get(2).getId());

        // The pattern requires a dotted domain and rejects a space in the local part.
        assertTrue(Utils.EMAIL_ADDRESS.matcher("ann.lee@expo.io").matches());
        assertFalse(Utils.EMAIL_ADDRESS.matcher("ann.lee@expo").matches());
        assertFalse(Utils.EMAIL_ADDRESS.matcher("ann lee@expo.io").matches());
    }

    @Test
    public void clearingStateKeepsTheUserOnlyWhenAskedAndLoginFlagsSurvive() {
        LoginFlowMetricsTracker tracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mContext);
        tracker.setEnterEmailActivityCalled(true);
        tracker.setEnterPasswordActivityCalled(true);
        // save persists the flags, so the later getLoginFlowMetricsTracker call reads them back
        // from storage.
        tracker.save(mContext, tracker);
        StateManager.keepInstallId(mContext, "install-1");
        StateManager.setGlobalUser(mContext, JsonServiceProvider.GSON.fromJson("{\"userName\":\"ann@expo.io\"}", GlobalUser.class));
        StateManager.keepUsername(mContext, "ann@expo.io");
        StateManager.keepPasswordToken(mContext, "p-1");

        // true keeps the global user and the user name but still drops the password token.
        StateManager.clearSharedPref(mContext, true);
        assertEquals("ann@expo.io", StateManager.getGlobalUser(mContext).getUserName());
        assertEquals("ann@expo.io", StateManager.getUsername(mContext));
        assertNull(StateManager.getPasswordToken(mContext));

        // false drops the user and the user name too, yet the install id survives both clears.
        StateManager.clearSharedPref(mContext, false);
        assertNull(StateManager.getGlobalUser(mContext));
        assertNull(StateManager.getUsername(mContext));
        assertEquals("install-1", StateManager.getInstallId(mContext));

        LoginFlowMetricsTracker reloaded = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mContext);
        assertTrue(reloaded.getEnterEmailActivityCalled());
        assertTrue(reloaded.getEnterPasswordActivityCalled());
        // The initial-login flag was never set, so it reloads as false.
        assertFalse(reloaded.getInitialLogin());
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
