/*
 * Binds a list of scan view models to session_person_row rows, each showing the model's image and
 * its combined name. The list starts empty, and setData replaces it as a whole.
 */
package me.welretor.ui.agenda.attendeescan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.views.CircularPersonView;

/**
 * Rows of scanned attendees, each with picture and name.
 */
public class ScannedUserListAdapter extends RecyclerView.Adapter<ScannedUserListAdapter.ViewHolder> {
    private final Context mContext;
    private List<AttendeeScanViewModel> mScannedAttendeeList = new ArrayList<>();

    public ScannedUserListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the caller's list itself rather than a copy, then redraws every row. The list must not
     * be null, because getItemCount calls size on it. Later changes the caller makes to that list
     * appear only after another notify.
     */
    public void setData(List<AttendeeScanViewModel> scannedAttendeeList) {
        mScannedAttendeeList = scannedAttendeeList;
        notifyDataSetChanged();
    }

    public List<AttendeeScanViewModel> getScannedAttendeeList() {
        return mScannedAttendeeList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.session_person_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getName trims the joined first and last name, so an empty first name shows just the last
        // name. For example, "" and "Lee" join to " Lee", which becomes "Lee".
        AttendeeScanViewModel model = mScannedAttendeeList.get(position);
        holder.mPicture.setGenericData(model.imageUrl, model.getName());
        holder.mName.setText(model.getName());
    }

    @Override
    public int getItemCount() {
        return mScannedAttendeeList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CircularPersonView mPicture;
        final TextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            mPicture = (CircularPersonView) itemView.findViewById(R.id.person_picture);
            mName = (TextView) itemView.findViewById(R.id.person_name);
        }
    }
}
