/*
 * Shows the grid of available meeting times for the user passed in its arguments. The times come
 * from the activity's MeetingRequestHandler: an already loaded response fills the adapter at once,
 * otherwise a callback fills it when the result arrives and then removes itself. onDestroy also
 * clears that callback so the handler no longer holds it. The host must be RequestMeetingActivity,
 * and Up returns through its onFragmentReturn.
 */
package me.welretor.ui.requestmeeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import me.welretor.R;
import me.welretor.model.MeetingRequestResponse;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;

public class RequestMeetingTimeFragment extends BaseFragment {

    private RequestMeetingTimeAdapter adapter;
    private User user;
    RecyclerView recyclerView;

    public static RequestMeetingTimeFragment createInstance(User user) {
        Bundle args = new Bundle();
        args.putSerializable("User", user);

        RequestMeetingTimeFragment fragment = new RequestMeetingTimeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // The callback is cleared even when it already removed itself after its result.
        MeetingRequestHandler meetingRequestHandler = ((RequestMeetingActivity) getActivity()).getMeetingRequestHandler();
        if (meetingRequestHandler != null) {
            meetingRequestHandler.clearCallback();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.request_meeting, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            // Up goes back through the activity rather than finishing it as the details screen
            // does.
            case android.R.id.home:
                ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.request_time_title);
        user = (User) getArguments().getSerializable("User");
        // Unlike the details screen, a missing user throws here instead of finishing.
        if(user == null) {
            throw new IllegalArgumentException("User not supplied");
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        final GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), RequestMeetingTimeAdapter.NUM_COLUMNS);
        // The lookup reads the adapter field, which is assigned below before any layout pass calls
        // it.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getSpanSize(position);
            }
        });

        adapter = new RequestMeetingTimeAdapter();
        recyclerView.setAdapter(adapter);
        // The decoration shares this adapter so its offsets follow the same header and button
        // positions.
        recyclerView.addItemDecoration(new RequestMeetingTimeAdapter.NegativeSpacing(adapter));
        recyclerView.setLayoutManager(layoutManager);
        final MeetingRequestHandler meetingRequestHandler = ((RequestMeetingActivity) getActivity()).getMeetingRequestHandler();
        // Without a handler the grid stays empty.
        if (meetingRequestHandler != null) {
            MeetingRequestResponse meetingRequestResponse = meetingRequestHandler.getMeetingRequestResponse();
            if (meetingRequestResponse != null) {
                adapter.setMeetingRequestResponse(meetingRequestResponse);
            } else {
                // The callback removes itself after the first result, so later results do not
                // reach this adapter.
                meetingRequestHandler.setCallback(new MeetingRequestHandler.MeetingAvailabilityCallback() {
                    @Override
                    public void onResult(MeetingRequestResponse meetingRequestResponse) {
                        adapter.setMeetingRequestResponse(meetingRequestResponse);
                        meetingRequestHandler.clearCallback();
                    }
                });
            }
        }


    }


}
