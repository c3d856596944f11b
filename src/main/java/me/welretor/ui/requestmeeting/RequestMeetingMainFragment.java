/*
 * Hosts the meeting request details screen and links its rows, the sub-screens and the activity's
 * MeetingRequestHandler through the EventBus. Row taps arrive as event types 3 and 4 and open the
 * time selector or booth staff screens. Types 0 and 1 bring back a chosen length or requestee,
 * which update both the adapter texts and the handler before the activity is told to return. Type
 * 2 brings a chosen time slot and moves on to the confirmation screen. The fragment stays
 * subscribed from onCreate to onDestroy, so it still receives results while another screen is
 * shown over it.
 */
package me.welretor.ui.requestmeeting;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Meeting;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.DividerItemDecoration;

public class RequestMeetingMainFragment extends BaseFragment {
    private RequestMeetingMainAdapter adapter;
    private User user;
    /**
     * Assigned in onCreateView and given its layout manager and adapter in onViewCreated.
     */
    RecyclerView recyclerView;
    private MeetingRequestHandler meetingRequestHandler;

    /**
     * The user is stored under the key "User", which onViewCreated reads back; a missing user
     * makes that screen finish.
     */
    public static RequestMeetingMainFragment createInstance(User user) {
        Bundle args = new Bundle();
        args.putSerializable("User", user);

        RequestMeetingMainFragment fragment = new RequestMeetingMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null until onViewCreated has run with a user argument.
     */
    public RequestMeetingMainAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registering here rather than with the view keeps events flowing while the sub-screens
        // are on top; the check avoids registering the same subscriber twice, which this EventBus
        // rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The handler is fetched once and reused by every onEvent case.
        super.onActivityCreated(savedInstanceState);
        // Read once the host's onCreate has built the handler, which a fragment the host restores
        // in its super.onCreate would not find yet. Requires the host to be
        // RequestMeetingActivity; any other activity fails this cast.
        meetingRequestHandler = ((RequestMeetingActivity) getActivity()).getMeetingRequestHandler();
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate so the bus stops delivering to this fragment once
        // it is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Every RequestMeetingEvent reaches this method whatever its type argument, since generics are
     * erased; types 3 and 4 carry null data, and only cases 0 to 2 read the row.
     */
    public void onEvent(RequestMeetingEvent<RequestMeetingRow> requestMeetingRowRequestMeetingEvent) {
        RequestMeetingRow row = requestMeetingRowRequestMeetingEvent.getData();
        switch (requestMeetingRowRequestMeetingEvent.getEventType()) {
            case 0:
                // Type 0 must carry an Integer; unboxing a null would throw.
                int minutes = (Integer) row.getData();
                // Sixty minutes is shown as one hour; any other value stays in minutes, so 30
                // gives time_meeting(30, minute) and 60 gives time_meeting(1, hour).
                adapter.setMeetingText(getString(R.string.time_meeting, minutes == 60 ? 1 : minutes, minutes == 60 ? getString(R.string.hour) : getString(R.string.minute)));
                meetingRequestHandler.setMinutes(minutes);
                ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                break;
            case 1:
                User requestee = (User) row.getData();
                // A null requestee means anyone available and restores the same texts the adapter
                // shows by default.
                if (requestee == null) {
                    adapter.setUserName(getString(R.string.anyone_available));
                    adapter.setTitle(getString(R.string.make_a_match));
                    meetingRequestHandler.setMeetingRequestee(null);
                } else {
                    adapter.setUserName(requestee.getName());
                    adapter.setTitle(requestee.getTitle());
                    meetingRequestHandler.setMeetingRequestee(requestee);
                }
                ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                break;
            case 2:
                Meeting request = (Meeting) row.getData();
                // Day and time are copied into the handler before getMeetingRequest is called, so
                // the confirmation screen receives them.
                meetingRequestHandler.setTime(request.getTime());
                meetingRequestHandler.setDay(request.getDay());
                nextFragment(RequestMeetingConfirmationFragment.createInstance(meetingRequestHandler.getMeetingRequest()), true);
                break;
            case 3:
                // Passes the requestee currently held by the handler, which is null when anyone
                // available is chosen.
                nextFragment(RequestMeetingTimeSelectorFragment.createInstance(meetingRequestHandler.getMeetingRequest().getMeetingRequestee()), true);
                break;
            case 4:
                nextFragment(RequestMeetingBoothStaffFragment.createInstance(meetingRequestHandler.getMeetingRequest().getMeetingRequestee()), true);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only next_menu's items rather than adding them to whatever the
        // menu already held.
        menu.clear();
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up leaves the whole request flow with RESULT_CANCELED.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
            case R.id.next:
                // Next opens the time grid for the user given as this fragment's argument.
                nextFragment(RequestMeetingTimeFragment.createInstance(user), true);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_layout, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.details);
        // Without a user the screen toasts and finishes, and the adapter is never created.
        user = (User) getArguments().getSerializable("User");
        if (user == null) {
            Toast.makeText(getContext(), getString(R.string.user_missing_error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
            // The adapter survives view recreation, such as returning from a back-stack screen, so
            // the texts chosen so far remain; the divider is added again because each view has a
            // new RecyclerView.
            if (adapter == null) {
                adapter = new RequestMeetingMainAdapter();
            }
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null, false, true));
            recyclerView.setAdapter(adapter);
        }
    }
}
