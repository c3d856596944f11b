/*
 * Shows a fixed three-row list for a meeting request: the meeting length, the person asked, and a
 * description row. Default texts for length, person and title are read from resources the first
 * time a row view is created, unless a setter has already supplied them. Tapping the length or
 * person row posts a RequestMeetingEvent of type 3 or 4 with no data on the default EventBus,
 * which RequestMeetingMainFragment turns into the matching picker screen. Only setMeetingText asks
 * the list to redraw its row; the other two setters just store the value for the next bind.
 */
package me.welretor.ui.requestmeeting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.events.RequestMeetingEvent;

public class RequestMeetingMainAdapter extends RecyclerView.Adapter<RequestMeetingMainAdapter.RowHolder> {
    /**
     * These view-type values also serve as row positions, because onBindViewHolder switches on the
     * position against these same constants.
     */
    public static final int TIME_ROW = 0;
    public static final int USER_ROW = 1;
    public static final int DESCRIPTION_ROW = 2;

    /**
     * Created on the first onCreateViewHolder call; onBindViewHolder takes its context from here,
     * so binding relies on a holder having been created first.
     */
    private LayoutInflater layoutInflater;
    private String meetingTime;
    private String userName;
    private String title;

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = null;
        if (layoutInflater == null) {
            Context context = parent.getContext();
            layoutInflater = LayoutInflater.from(context);
            // Defaults fill only values still null, so text set through a setter before the first
            // layout is kept.
            if (meetingTime == null) {
                // The default length is 15 minutes, built with the same time_meeting format the
                // fragment uses for lengths picked later.
                meetingTime = context.getString(R.string.time_meeting, 15, context.getString(R.string.minute));
            }
            // The title's default is tied to userName being unset, so a title set while userName
            // is still null is replaced here.
            if (userName == null) {
                userName = context.getString(R.string.anyone_available);
                title = context.getString(R.string.make_a_match);
            }
        }
        switch (viewType) {
            case TIME_ROW:
                inflatedView = layoutInflater.inflate(R.layout.request_details_row, parent, false);
                break;
            case USER_ROW:
                inflatedView = layoutInflater.inflate(R.layout.request_people_row, parent, false);
                break;
            case DESCRIPTION_ROW:
                inflatedView = layoutInflater.inflate(R.layout.request_details_description, parent, false);
                break;
        }

        return new RowHolder(inflatedView);
    }

    /**
     * TIME_ROW is 0, which is also the position of the length row, so this redraws only that row.
     */
    public void setMeetingText(final String meetingText) {
        meetingTime = meetingText;
        notifyItemChanged(TIME_ROW);
    }

    /**
     * Stores only; the person row shows the new title the next time it is bound.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public int getItemViewType(int position) {
        int retVal;
        // Position 0 gives TIME_ROW, 1 gives USER_ROW and any other gives DESCRIPTION_ROW; with
        // three items that is position 2.
        switch (position) {
            case 0:
                retVal = TIME_ROW;
                break;
            case 1:
                retVal = USER_ROW;
                break;
            default:
                retVal = DESCRIPTION_ROW;
                break;
        }
        return retVal;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        switch (position) {
            case TIME_ROW:
                holder.icon.setBackgroundDrawable(layoutInflater.getContext().getResources().getDrawable(R.drawable.clock));
                holder.detail_text.setText(meetingTime);
                break;
            case USER_ROW:
                holder.icon.setBackgroundDrawable(layoutInflater.getContext().getResources().getDrawable(R.drawable.userplus));
                holder.name.setText(userName);
                holder.title.setText(title);
                break;
            case DESCRIPTION_ROW:
                holder.icon.setBackgroundDrawable(layoutInflater.getContext().getResources().getDrawable(R.drawable.note));
                break;
        }
        // A fresh listener is set on every bind and captures the position of that bind; the
        // description row gets one that posts nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (position) {
                    case TIME_ROW:
                        // Type 3 makes the fragment open the time selector and type 4 the booth
                        // staff list.
                        EventBus.getDefault().post(new RequestMeetingEvent<>(null, 3));
                        break;
                    case USER_ROW:
                        EventBus.getDefault().post(new RequestMeetingEvent<>(null, 4));
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return 3;
    }

    /**
     * Each row layout holds only some of these ids; fields whose id is absent from the inflated
     * layout stay null.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView detail_text;
        TextView description;
        TextView name;
        TextView title;

        public RowHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            detail_text = (TextView) itemView.findViewById(R.id.detail_text);
            description = (TextView) itemView.findViewById(R.id.description);
            name = (TextView) itemView.findViewById(R.id.name);
            title = (TextView) itemView.findViewById(R.id.title);

            // Show the arrow when the row layout has one.
            ImageView arrow = (ImageView) itemView.findViewById(R.id.right_arrow);
            if (arrow != null) {
                arrow.setVisibility(View.VISIBLE);
            }
        }

    }
}
