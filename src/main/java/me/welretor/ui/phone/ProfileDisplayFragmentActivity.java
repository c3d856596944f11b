/*
 * Hosts a ProfileV2Fragment in a navigation-drawer activity. The activity is opened from an intent
 * whose "ARGS" extra holds the string form of UserTable.buildGetByUserId for the user. getProfileUserId
 * reads that extra back, and activity results are passed on to the hosted fragment.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import me.welretor.db.tables.UserTable;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.user.profilev2.ProfileV2Fragment;

public class ProfileDisplayFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	private Fragment currentInstance;

	public static Intent createProfileActivityIntent(String userId,	Context context) {
		Intent intent = new Intent(context,	ProfileDisplayFragmentActivity.class);
		// String.valueOf leaves a non-null id unchanged, but turns a null id into the text "null".
		intent.putExtra("ARGS",UserTable.buildGetByUserId(String.valueOf(userId)).toString());
		return intent;
	}
	
	public static Intent createProfileActivityIntent(String userId,	Context context, String activityId) {
		Intent intent = new Intent(context,	ProfileDisplayFragmentActivity.class);
		intent.putExtra("ARGS",UserTable.buildGetByUserId(String.valueOf(userId)).toString());
		intent.putExtra("ACTIVITY_ID",activityId);
		return intent;
	}

	public String getProfileUserId() {
		// Parses the "ARGS" string written by createProfileActivityIntent and returns its last
		// path segment.
		return Uri.parse(getIntent().getStringExtra("ARGS")).getLastPathSegment();
	}

	@Override
	protected Fragment onCreatePane() {
		currentInstance = new ProfileV2Fragment();
		return currentInstance;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment is kept from onCreatePane so that results reach it after the activity's own
		// handling.
		currentInstance.onActivityResult(requestCode, resultCode, data);
	}
}
