/*
 * Screen for requesting a meeting with the user passed as the Serializable USER extra. onCreate
 * rejects a missing user and adds the main fragment. It then builds the MeetingRequestHandler with
 * the signed-in user as requestor and starts the availability lookup. Fragments reach that handler
 * through getMeetingRequestHandler.
 */
package me.welretor.ui.requestmeeting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.model.User;

public class RequestMeetingActivity extends BaseFragmentActivity {

	public static final String USER = "User";
	private MeetingRequestHandler meetingRequestHandler;
	private RequestMeetingMainFragment requestMeetingMainFragment;

	public static Intent createRequestMeetingActivityIntent(Context context, User requestTo){
		Intent i = new Intent(context, RequestMeetingActivity.class);
		i.putExtra(USER, requestTo);
		return i;
	}

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		User meetingRequestee = (User) getIntent().getExtras().getSerializable(USER);
		// A missing user fails fast with an exception instead of opening an empty screen.
		if(meetingRequestee == null){
			throw new IllegalArgumentException("User not supplied");
		}

		// A recreated screen gets its fragments back from the saved state, the main one among them.
		if (savedState == null) {
			addFirstFragment();
		} else {
			requestMeetingMainFragment = (RequestMeetingMainFragment) getSupportFragmentManager().findFragmentByTag("main");
		}

		User requestor = WelreTorApplication.getInstance().getUser(this);
		meetingRequestHandler = new MeetingRequestHandler(requestor, meetingRequestee);
		meetingRequestHandler.getMeetingAvailability(meetingRequestee);
    }

	public MeetingRequestHandler getMeetingRequestHandler(){
		return meetingRequestHandler;
	}

	@Override
    protected void addFirstFragment() {
		requestMeetingMainFragment = RequestMeetingMainFragment.createInstance((User)getIntent().getSerializableExtra(USER));
		// commit() is asynchronous, so the handler created later in onCreate exists before this
		// fragment's views are built.
		getSupportFragmentManager().beginTransaction().add(R.id.root_container,requestMeetingMainFragment, "main").commit();
    }

	public void onFragmentReturn(){
		// Puts back the main fragment instance kept from addFirstFragment, replacing whatever
		// detail fragment is in the container.
		getSupportFragmentManager().beginTransaction().replace(R.id.root_container,requestMeetingMainFragment, "main").commit();
	}
}
