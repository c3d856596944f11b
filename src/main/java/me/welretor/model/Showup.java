/*
 * Built straight from a cursor already positioned on a row; the constructor copies four string
 * columns and the getters return them unchanged.
 */
package me.welretor.model;

import android.database.Cursor;

/**
 * An attendee of a session, read from a row of UtilCursor.IShowupQuery.PROJECTION.
 */
public class Showup {
    private String userId;
    private String firstName;
    private String lastName;
    private String imageUrl;

    public Showup(Cursor cursor) {
        // Columns 2 to 5 are read by position, so they must stay aligned with the order of the
        // projection the cursor was queried with.
        userId = cursor.getString(2);
        firstName = cursor.getString(3);
        lastName = cursor.getString(4);
        imageUrl = cursor.getString(5);
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
