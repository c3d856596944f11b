/*
 * Final step of the meeting request flow, showing the Meeting passed in the arguments. It shows
 * both users' pictures, the requestee's name and title, and a line built from the day, the start
 * time and a computed end time. The finished menu item closes the activity, while home returns to
 * the main request fragment. A missing meeting shows an error toast and closes the activity.
 */
package me.welretor.ui.requestmeeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import me.welretor.R;
import me.welretor.model.Meeting;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.util.DateUtils;
import me.welretor.views.CircularPersonView;

public class RequestMeetingConfirmationFragment extends BaseFragment {

    public static final String REQUEST = "REQUEST";

    /**
     * Read from the arguments in onViewCreated and not changed anywhere else.
     */
    private Meeting mRequest;

    /**
     * The Meeting travels in the arguments so that it survives when the fragment is recreated.
     */
    public static RequestMeetingConfirmationFragment createInstance(Meeting meetingRequest){
        Bundle args = new Bundle();
        args.putSerializable(REQUEST, meetingRequest);
        RequestMeetingConfirmationFragment fragment = new RequestMeetingConfirmationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RequestMeetingConfirmationFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.request_confirmation, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items already added by the activity or by other fragments, so
        // only the finished menu is shown.
        menu.clear();
        inflater.inflate(R.menu.finished_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                return true;
            case R.id.finished:
                // Finishing ends the flow without going back to the main fragment.
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.request_confirmation_title);

        mRequest = (Meeting) getArguments().getSerializable(REQUEST);

        if(mRequest == null){
            Toast.makeText(getContext(), getString(R.string.meeting_missing_error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            CircularPersonView attendeeImage = (CircularPersonView) view.findViewById(R.id.meeting_person);

            User meetingRequestee = mRequest.getMeetingRequestee();

            CircularPersonView currentUserImage = (CircularPersonView) view.findViewById(R.id.current_user);

            // The requestor is always shown, while the requestee's picture, name and title are
            // filled in only when a requestee is present.
            currentUserImage.setUserData(mRequest.getMeetingRequestor(), 1, null);
            if(meetingRequestee != null){
                attendeeImage.setUserData(meetingRequestee, 1, null);
                TextView name = (TextView) view.findViewById(R.id.user_name);
                name.setText(meetingRequestee.getName());

                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(meetingRequestee.getTitle());
            }

            TextView time = (TextView) view.findViewById(R.id.time);

            Calendar endTime = Calendar.getInstance();

            // The end time is the start time plus the meeting length. For example, a 10:45 start
            // with 30 minutes gives 11:15. Calendar.add carries over into the next hour or day, so
            // 23:50 plus 15 minutes gives 00:05.
            endTime.setTime(mRequest.getTime());
            endTime.add(Calendar.MINUTE, mRequest.getMinutes());


            // Day and time are separate Dates: the day gives only the date text, and the time
            // gives both clock strings.
            final String shortDay = DateUtils.getShortDayDateString(mRequest.getDay());
            final String startTime = DateUtils.getTimeString(mRequest.getTime());
            final String finalTime = DateUtils.getTimeString(endTime.getTime());

            // short_date_format receives the day, the start time and the end time, in that order,
            // as its three arguments.
            final String fullTimeString = view.getContext().getString(R.string.short_date_format, shortDay, startTime, finalTime);

            time.setText(fullTimeString);
        }
    }
}
