/*
 * Detail screen that shows the meeting requestee, read from the USER argument, as the only row of
 * a RecyclerView with dividers. The action bar's home button returns to the main request fragment
 * through RequestMeetingActivity.onFragmentReturn. A missing user shows an error toast and closes
 * the activity.
 */
package me.welretor.ui.requestmeeting;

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

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.DividerItemDecoration;

public class RequestMeetingBoothStaffFragment extends BaseFragment {
    /**
     * Assigned only in onViewCreated, and only when a user is present; otherwise it stays null.
     */
    RecyclerView recyclerView;
    private RequestMeetingBoothStaffAdapter adapter;

    /**
     * The user goes into the arguments so that it survives when the system recreates the fragment.
     */
    public static RequestMeetingBoothStaffFragment createInstance(User user){
        Bundle args = new Bundle();
        args.putSerializable(RequestMeetingActivity.USER, user);
        RequestMeetingBoothStaffFragment infoFragment = new RequestMeetingBoothStaffFragment();
        infoFragment.setArguments(args);
        return infoFragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so all data
     * must come from the arguments.
     */
    public RequestMeetingBoothStaffFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected below receives the home item, even though no menu
        // items are added.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Intentionally left blank. We don't have a standard options menu or finished menu on this screen
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_layout, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.details);


        User meetingRequestee = (User) getArguments().getSerializable(RequestMeetingActivity.USER);

        // Finishing the activity ends the whole request flow, not only this detail screen.
        if(meetingRequestee == null){
            Toast.makeText(getContext(), getString(R.string.user_missing_error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            // The list's size does not depend on its contents, so a fixed size lets the
            // RecyclerView skip relayout when the adapter changes.
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
            recyclerView.setLayoutManager(linearLayoutManager);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), null, false, true);
            recyclerView.addItemDecoration(dividerItemDecoration);
            adapter = new RequestMeetingBoothStaffAdapter();
            // A one-element list, so the adapter shows only the requestee.
            List<User> users = new ArrayList<>();
            users.add(meetingRequestee);
            adapter.setUsers(users);
            recyclerView.setAdapter(adapter);
        }
    }
}
