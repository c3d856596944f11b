/*
 * Builds a vertical list of meeting-length rows in code, one per entry of LENGTHS. Tapping a row
 * posts a RequestMeetingEvent of type 0 on the default EventBus, carrying the chosen minutes. The
 * toolbar home button hands control back to the hosting RequestMeetingActivity, so this fragment
 * must run inside that activity.
 */
package me.welretor.ui.requestmeeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;

/**
 * Offers the meeting lengths; choosing one posts event type 0 with the minutes.
 */
public class RequestMeetingTimeSelectorFragment extends BaseFragment {
    private static final int[] LENGTHS = {MeetingRequestHandler.FIFTEEN_MINUTES, MeetingRequestHandler.THIRTY_MINUTES, MeetingRequestHandler.SIXTY_MINUTES};

    /**
     * Puts the requestee in the arguments under RequestMeetingActivity.USER.
     */
    public static RequestMeetingTimeSelectorFragment createInstance(User requestee) {
        Bundle args = new Bundle();
        args.putSerializable(RequestMeetingActivity.USER, requestee);
        RequestMeetingTimeSelectorFragment fragment = new RequestMeetingTimeSelectorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the home button.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout options = new LinearLayout(inflater.getContext());
        options.setOrientation(LinearLayout.VERTICAL);
        for (final int minutes : LENGTHS) {
            // The row is inflated with options as its parent only to get layout parameters; it is
            // attached by addView below.
            View row = inflater.inflate(R.layout.request_details_row, options, false);
            // Each row gets a clock icon and text from time_meeting. A length of 60 becomes 1 with
            // the hour word, and any other length keeps its minutes with the minute word, so 30
            // gives time_meeting(30, minute).
            row.findViewById(R.id.icon).setBackgroundResource(R.drawable.clock);
            ((TextView) row.findViewById(R.id.detail_text)).setText(getString(R.string.time_meeting,
                    minutes == 60 ? 1 : minutes, getString(minutes == 60 ? R.string.hour : R.string.minute)));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The minutes are boxed to an Integer as the row's data. The listener captures
                    // this loop pass's value, so each row posts its own length.
                    EventBus.getDefault().post(new RequestMeetingEvent<>(new RequestMeetingRow<>(minutes), 0));
                }
            });
            options.addView(row);
        }
        return options;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.products_meeting_length);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cast requires the host to be a RequestMeetingActivity. Returning true stops any
        // further handling of the home press.
        if (item.getItemId() == android.R.id.home) {
            ((RequestMeetingActivity) getActivity()).onFragmentReturn();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
