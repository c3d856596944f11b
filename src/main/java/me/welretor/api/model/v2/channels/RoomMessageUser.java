/*
 * Builds a row model for a room list from a joined cursor: room id, type and title plus a
 * last-message preview. For "GROUP" rooms it also reads the other person's name and image,
 * replaces the title with that name and builds a User for the avatar; other room types leave the
 * names null, so getUser returns null. Deleted users, taken from ChannelStateManager, get
 * deleted-user placeholder names and a null user id.
 */
package me.welretor.api.model.v2.channels;

import android.content.Context;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

import me.welretor.ChannelStateManager;
import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.model.User;

import org.apache.commons.lang3.repacked.StringUtils;

public class RoomMessageUser {
	private String userId;
	private String roomId;
	private String senderUserId;
	private Set<String> mDeletedUsers = new HashSet<String>();
	private String message;
	private int index;
	private String roomType;
	private String roomTitle;
	private String firstName;
	private String lastName;
	private String imageUrl;
	private User user;

	public RoomMessageUser(Cursor cursor) {
		
		// Replaces the empty set created at declaration; setName and setUserId check for null in
		// case the manager returns none.
		mDeletedUsers = ChannelStateManager.getDeletedUsers(WelreTorApplication
				.getInstance());
		
		this.roomId = cursor.getString(1);
		this.roomType = cursor.getString(2);
		this.roomTitle = cursor.getString(3);
        // A null column 7 means no last message: index becomes -1 and message and senderUserId
        // stay null.
        if (!cursor.isNull(7)) {
            this.message = cursor.getString(9);
            this.senderUserId = cursor.getString(10);
            // Column 7 is read as a string and parsed, so a non-numeric value throws
            // NumberFormatException.
            this.index = Integer.parseInt(cursor.getString(7));
            // A message sent by the current user is prefixed with the R.string.you text and ": ".
            if (Utils.isCurrentUser(this.senderUserId, WelreTorApplication.getInstance()))
            	this.message = WelreTorApplication.getInstance().getString(R.string.you) + ": " + this.message;
        }
        else
        	this.index = -1;

		if (roomType.equals("GROUP")) {
			if (!cursor.isNull(13))
				this.firstName = cursor.getString(13);
			if (!cursor.isNull(14))
				this.lastName = cursor.getString(14);

			setName(cursor.getString(5));
			setUserId(cursor);
			roomTitle = this.firstName + " " + this.lastName;
			if (!cursor.isNull(12))
				this.imageUrl = cursor.getString(12);

		}
		if (StringUtils.isNotBlank(this.firstName)
				&& StringUtils.isNotBlank(this.lastName))

			this.user = User.createUserForCircularPersonView(this.userId,
					this.firstName, this.lastName, this.imageUrl, null);
	}

	public User getUser() {
		return user;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getRoomType() {
		return roomType;
	}

	public String getUserId() {
		return userId;
	}

	public String getRoomTitle() {
		return roomTitle;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public String getMessage() {
		return message;
	}

    public int getIndex() {
        return index;
    }

    public String getFirstName(){
		return firstName;
	}

	public String getLastName(){
		return lastName;
	}

    public String getImageUrl(){
		return imageUrl;
	}

    /**
     * userId here is the column 5 parameter, not the field. Only empty names are replaced, so a
     * name read from the cursor is kept even when that user is deleted.
     */
    private void setName(String userId) {
        Context context = WelreTorApplication.getInstance();
        if (StringUtils.isEmpty(firstName)) {
            if (mDeletedUsers != null && mDeletedUsers.contains(userId))
                firstName = context.getString(R.string.deleted_user_first_name);
            else
                firstName = context.getString(R.string.first_name);
        }

        if (mDeletedUsers != null && StringUtils.isEmpty(lastName)) {
            if (mDeletedUsers.contains(userId))
                lastName = context.getString(R.string.deleted_user_last_name);
            else
                lastName = context.getString(R.string.last_name);
        }
    }
    /**
     * A deleted user's id is dropped, so the User built afterwards carries a null id.
     */
    private void setUserId(Cursor cursor) {
        userId = cursor.getString(5);
        if (mDeletedUsers != null && mDeletedUsers.contains(userId)) {
            userId = null;
        }
    }
}
