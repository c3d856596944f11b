/*
 * Builds a display model for one channel message from a joined cursor row, pairing the message
 * text and timestamp with the sender's name and image. All work happens in the constructor; when
 * column 2 of the row is null, every field keeps its default and getUser returns null.
 */
package me.welretor.api.model.v2.channels;

import android.content.Context;
import android.database.Cursor;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.model.User;

import org.apache.commons.lang3.repacked.StringUtils;

public class ChannelMessageUser {
	private String userId;
	private String message;
	private long created;
	private String firstName;
	private String lastName;
	private String imageUrl;
	private User user;

	public ChannelMessageUser(Cursor cursor) {
		if (!cursor.isNull(2)) {
			message = cursor.getString(6);
			created = cursor.getLong(5);

			if (!cursor.isNull(8))
				firstName = cursor.getString(8);
			if (!cursor.isNull(9))
				lastName = cursor.getString(9);
			if (!cursor.isNull(7))
				imageUrl = cursor.getString(7);
			// setUserId must run before setName: it keeps the id only when at least one name came
			// from the cursor, and setName replaces empty names with placeholder strings, after
			// which that test would no longer see them as empty.
			setUserId(cursor);
			setName();
			if (StringUtils.isNotBlank(firstName)
					&& StringUtils.isNotBlank(lastName))
				user = User.createUserForCircularPersonView(userId, firstName,
						lastName, imageUrl, null);
		}
	}

	public User getUser() {
		return user;
	}

	public String getUserId() {
		return userId;
	}

	public String getMessage() {
		return message;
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

	public long getCreated() {
		return created;
	}

	private void setName() {
		Context context = WelreTorApplication.getInstance();
		if (StringUtils.isEmpty(firstName))
			firstName = context.getString(R.string.first_name);
		if (StringUtils.isEmpty(lastName))
			lastName = context.getString(R.string.last_name);
	}

	private void setUserId(Cursor cursor) {
		if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName))
			userId = null;
		else
			userId = cursor.getString(4);
	}

}
