package me.welretor.ui.agenda.attendeescan;

import android.content.Context;

import me.welretor.R;
import me.welretor.model.User;

/**
 * One scan of a session with the scanned user's name and picture; an unknown user shows as the
 * "attendee" placeholder.
 */
public class AttendeeScanViewModel {
    private final Context mContext;
    public String userId;
    public String firstName;
    public String lastName;
    public String imageUrl;

    /**
     * The user columns read for scans, in the order the loader reads them.
     */
    public interface AttendeeScanUserColumn {
        String[] PROJECTION = {"user_id", "image_url", "first_name", "last_name"};
    }

    public AttendeeScanViewModel(Context context, long updatedAt, int syncStatus) {
        mContext = context;
    }

    public void setValues(User user, int syncStatus) {
        if (user != null) {
            firstName = user.getFirstName();
            lastName = user.getLastName();
            imageUrl = user.getImageUrl();
        } else {
            firstName = "";
            lastName = mContext.getString(R.string.attendee);
        }
    }

    public String getName() {
        return (firstName + " " + lastName).trim();
    }
}
