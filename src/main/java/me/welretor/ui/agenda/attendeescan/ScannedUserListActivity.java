/*
 * Builds the intent that opens one session's list of scanned attendees, and supplies the pane that
 * the navigation-drawer activity hosts.
 */
package me.welretor.ui.agenda.attendeescan;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Hosts the scanned-attendee list of one session; the fragment sets its own toolbar.
 */
public class ScannedUserListActivity extends BaseNavigationDrawerFragmentActivity {

    /**
     * The session id and the scan count both travel as string extras under the fragment's argument
     * keys. The count is passed as a String, not a number.
     */
    public static Intent createIntent(Context context, String sessionId, String scanCount) {
        Intent intent = new Intent(context, ScannedUserListActivity.class);
        intent.putExtra(ScannedUserListFragment.ARGS_ATTENDEE_SCAN_SESSION_ID, sessionId);
        intent.putExtra(ScannedUserListFragment.ARGS_ATTENDEE_SCAN_COUNT, scanCount);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        return ScannedUserListFragment.createFragment();
    }
}
