/*
 * Shows a list of users as rows, each with a fixed add-person icon, the user's name and title.
 * Tapping a row posts a RequestMeetingEvent of type 1 on the default EventBus, wrapping the tapped
 * User in a RequestMeetingRow. The list is empty until setUsers is called.
 */
package me.welretor.ui.requestmeeting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.User;

/**
 * Rows of people to meet; tapping one posts event type 1 with that user as the requestee.
 */
public class RequestMeetingBoothStaffAdapter extends RecyclerView.Adapter<RequestMeetingBoothStaffAdapter.UserHolder> {
    /**
     * Starts empty, so getItemCount returns 0 before setUsers is first called.
     */
    private List<User> users = new ArrayList<>();

    public void setUsers(List<User> users) {
        // Keeps the caller's list itself, not a copy, so later changes to that list reach the
        // screen only after another notify call.
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.request_people_row, parent, false));
    }

    @Override
    public void onBindViewHolder(UserHolder holder, int position) {
        final User user = users.get(position);
        holder.icon.setBackgroundResource(R.drawable.userplus);
        holder.name.setText(user.getName());
        holder.title.setText(user.getTitle());
        // A new listener is set on every bind because holders are recycled. It captures the user
        // bound at this position, so a tap reports the row's current user and not an earlier one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new RequestMeetingEvent<>(new RequestMeetingRow<>(user), 1));
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class UserHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView title;

        UserHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
