/*
 * Sends network requests for channel messages, user profiles, rooms and blocked users, and reports
 * progress to up to three optional listeners. The cursor scans (getData, getTopicChannelData,
 * getChannelUsers) pick rooms whose stored last-received index is below the server count, and
 * users missing a first or last name. They skip ids already in the requested sets, which are never
 * cleared, then pass the lists to fetchMessages and fetchUsers. Each request gets its own
 * ChannelReceiver with one of four inner callbacks. These decrement the shared counters and fire
 * channelFetchEvent, userFetchEvent or messageFetchEvent; clean drops the listeners.
 */
package me.welretor.ui.channels;

import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welretor.ChannelStateManager;
import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.api.model.v2.services.channels.ChannelFetcher;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Utility class for fetching network rooms
 */
public class ChannelRoomNetworkAdapter {
	private static final String TAG = "ChannelRoomAdapter";
	/**
	 * fetchMessages adds every room it requests, and both room scans skip ids found here.
	 */
	private Set<Integer> mRequestedRoomIdSet = new HashSet<Integer>();
	/**
	 * Pending-room counter. getData adds one per queued room and each reply takes one off, so it
	 * is back at zero once every reply has come.
	 */
	int mRequestedRoomNumber = 0;
	/**
	 * Holds users already requested or already stored as deleted; the user scans skip these.
	 */
	private Set<String> mRequestedUserIdSet = new HashSet<String>();
	/**
	 * Holds users that got error 1106 in this instance; saveDeletedUserIds merges them into the
	 * stored deleted set.
	 */
	private Set<String> mDeletedUserIdSet = new HashSet<String>();
	/**
	 * fetchUsers resets this to its list size and counts down once per request sent;
	 * UserApiCallback treats zero or below as done.
	 */
	int mUserRequestCount = 0;
	/**
	 * Each listener may be null, and every send method checks for that before calling.
	 */
	private ChannelFetcherListener mFetcherListener;
	private UserFetcherListener mUserFetcherListener;
	private MessageFetcherListener mMessageFetcherListener;

	public ChannelRoomNetworkAdapter() {

	}

	public ChannelRoomNetworkAdapter(ChannelFetcherListener fetcherListener, UserFetcherListener userFetcherListener,
	                                 MessageFetcherListener messageFetcherListener) {
		mFetcherListener = fetcherListener;
		mUserFetcherListener = userFetcherListener;
		mMessageFetcherListener = messageFetcherListener;
	}

	public ChannelRoomNetworkAdapter(ChannelFetcherListener fetcherListener) {
		this(fetcherListener, null, null);
	}

	/**
	 * Each room is fetched from its stored last received index plus one, so a last received index
	 * of 40 asks from 41; mRequestedRoomNumber is not touched here.
	 */
	public void fetchMessages(List<Integer> newRoomList) {
		if (!newRoomList.isEmpty()) {
			for (int roomId : newRoomList) {
				mRequestedRoomIdSet.add(roomId);
				ChannelFetcher fetcher = new ChannelFetcher();
				ChannelReceiver resultReceiver = new ChannelReceiver();
				resultReceiver.setCallback(new MessageApiCallback());
				fetcher.fetchMessages(resultReceiver.getReceiver(), roomId,
						(ChannelStateManager.getLastReceivedMessageForRoomId(WelreTorApplication.getInstance(), Integer.toString(roomId)) + 1));
			}
		}
	}

	public void getNewMessages(Room room) {
		if (room != null) {
			// The room id must parse as an int.
			int roomId = Integer.parseInt(room.getId());
			if (hasMoreMessages(room.getCount(), roomId)) {
				List<Integer> roomList = new ArrayList<Integer>();
				roomList.add(roomId);
				fetchMessages(roomList);
			} else {
				// With nothing newer on the server, or no room, the message listener is told at
				// once so it can reload.
				sendMessageFetchEvent();
			}
		} else {
			sendMessageFetchEvent();
		}
	}

	public void fetchBlockedUsers() {
		String loggedInUserId = StateManager.getUserId(WelreTorApplication.getInstance());
		ChannelFetcher fetcher = new ChannelFetcher();
		ChannelReceiver resultReceiver = new ChannelReceiver();
		resultReceiver.setCallback(new BlockedUserApiCallback());
		// The blocked-user reply only toggles the channel fetch state through
		// BlockedUserApiCallback.
		fetcher.fetchBlockedUsers(resultReceiver.getReceiver(), loggedInUserId);
	}

	public void clean() {
		// Callbacks still run after this, but each send method then finds a null listener and does
		// nothing.
		mFetcherListener = null;
		mMessageFetcherListener = null;
		mUserFetcherListener = null;
	}

	protected void getData(Cursor cursor) {
		List<Integer> newRoomList = new ArrayList<Integer>();
		List<String> newUserList = new ArrayList<String>();
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						// This cursor holds the room id in column 1, the server count in 4, the
						// user id in 5 and names in 13 and 14; a value of 1 in column 6 skips the
						// user lookup.
						int roomID = cursor.getInt(1);
						int count = cursor.getInt(4);
						if (!mRequestedRoomIdSet.contains(roomID) && hasMoreMessages(count, roomID)) {
							mRequestedRoomNumber++;
							newRoomList.add(Integer.valueOf(roomID));
						}

						String userID = cursor.getString(5);
						String firstName = cursor.getString(13);
						String lastName = cursor.getString(14);
						if (cursor.getInt(6) != 1
								&& (StringUtils.isBlank(firstName) || StringUtils.isBlank(lastName))
								&& !StringUtils.isEmpty(userID) && !mRequestedUserIdSet.contains(userID)) {
							mUserRequestCount++;
							newUserList.add(userID);
						}
					} while (cursor.moveToNext());
					// Users are requested before messages, and both calls happen only when the
					// cursor has at least one row.
					fetchUsers(newUserList);
					fetchMessages(newRoomList);
				}

			} catch (Exception e) {
				// An exception during the scan ends it; if it comes before the fetch calls,
				// nothing gathered so far is requested.
				DDLog.e(TAG, e.toString(), e);
			}
		}
	}

	protected void getTopicChannelData(Cursor cursor) {
		List<Integer> newRoomList = new ArrayList<Integer>();
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						int roomID = cursor.getInt(1);
						// The topic cursor keeps the server count in column 5 rather than 4.
						int count = cursor.getInt(5);
						if (!mRequestedRoomIdSet.contains(roomID) && hasMoreMessages(count, roomID)) {
							mRequestedRoomNumber++;
							newRoomList.add(Integer.valueOf(roomID));
						}
					} while (cursor.moveToNext());
					fetchMessages(newRoomList);
				}
			} catch (Exception e) {
				DDLog.e(TAG, e.toString(), e);
			}
		}
	}

	private boolean hasMoreMessages(int count, int roomId) {
		int lastReceivedMessage = ChannelStateManager.getLastReceivedMessageForRoomId(WelreTorApplication.getInstance(), Integer.toString(roomId));
		// A last received index of 40 with a count of 45 gives true; an equal or higher index
		// gives false.
		return (lastReceivedMessage < count);
	}

	protected void getChannelUsers(Cursor cursor) {
		List<String> newUserList = new ArrayList<String>();
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						// Rows typed INFO are skipped; the user id is in column 4 and the names
						// are in 8 and 9.
						if (!StringUtils.equals(cursor.getString(3), "INFO")) {
							String userID = cursor
									.getString(4);
							String firstName = cursor
									.getString(8);
							String lastName = cursor
									.getString(9);
							if ((StringUtils.isBlank(firstName) || StringUtils.isBlank(lastName))
									&& !StringUtils.isEmpty(userID) && !mRequestedUserIdSet.contains(userID)) {
								// The counter is left alone here, since fetchUsers sets it from
								// the list size.
								newUserList.add(userID);
							}
						}
					} while (cursor.moveToNext());
					fetchUsers(newUserList);
				}
			} catch (Exception e) {
				DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
			}
		}
	}

	public void fetchRooms() {
		ChannelFetcher fetcher = new ChannelFetcher();
		ChannelReceiver resultReceiver = new ChannelReceiver();
		resultReceiver.setCallback(new RoomApiCallback());
		fetcher.fetchRoom(resultReceiver.getReceiver());
	}

	protected void fetchUsers(List<String> newUserList) {
		// With three users and no stored deleted set, the counter goes 3, then 0 after the loop
		// has sent all three requests.
		mUserRequestCount = newUserList.size();
		removeDeletedUsers(newUserList);
		if (!newUserList.isEmpty()) {
			for (String userId : newUserList) {
				mUserRequestCount--;
				mRequestedUserIdSet.add(userId);
				ChannelReceiver resultReceiver = new ChannelReceiver();
				UserApiCallback callback = new UserApiCallback();
				callback.user_id = userId;
				resultReceiver.setCallback(callback);
				ServerApi.getUserById(userId, resultReceiver.getReceiver());
			}
		} else {
			// An empty list tells the listeners right away that user fetching is done and the
			// channel fetch has stopped.
			sendUserFetchEvent();
			sendChannelFetchEvent(false);
		}
	}

	private void removeDeletedUsers(List<String> newUserList) {
		if (!newUserList.isEmpty()) {
			Set<String> alreadyDeletedUsers = ChannelStateManager.getDeletedUsers(WelreTorApplication.getInstance());
			if (alreadyDeletedUsers != null) {
				// Users already stored as deleted are dropped from the list and marked as
				// requested, so later scans skip them too.
				newUserList.removeAll(alreadyDeletedUsers);
				mRequestedUserIdSet.addAll(alreadyDeletedUsers);
				mUserRequestCount -= alreadyDeletedUsers.size();
			}
		}
	}

	private void sendUserFetchEvent() {
		if (mUserFetcherListener != null) {
			mUserFetcherListener.userFetchEvent();
		}
	}

	private void sendChannelFetchEvent(boolean state) {
		if (mFetcherListener != null) {
			mFetcherListener.channelFetchEvent(state);
		}
	}

	private void sendMessageFetchEvent() {
		if (mMessageFetcherListener != null) {
			mMessageFetcherListener.messageFetchEvent();
		}
	}

	private void saveDeletedUserIds() {
		if (!mDeletedUserIdSet.isEmpty()) {
			Set<String> alreadyDeletedUsers = ChannelStateManager.getDeletedUsers(WelreTorApplication.getInstance());
			if (alreadyDeletedUsers == null) {
				alreadyDeletedUsers = new HashSet<String>();
			}
			// The union is written back, so deleted ids build up in storage across adapter
			// instances.
			alreadyDeletedUsers.addAll(mDeletedUserIdSet);
			ChannelStateManager.setDeletedUsers(WelreTorApplication.getInstance(),
					alreadyDeletedUsers);
		}
	}

	private class MessageApiCallback implements ChannelReceiver.OnFinishedCallback {
		public MessageApiCallback() {
		}

		@Override
		public void onSuccess(Bundle resultData) {
			//TODO Use a better implementation to keep track of requests.
			if (--mRequestedRoomNumber <= 0) {
				sendChannelFetchEvent(false);
				sendMessageFetchEvent();
			}
		}

		@Override
		public void onError(Bundle resultData) {
			DDLog.e(TAG, "error fetching messages");
			// An error decrements the counter and fires both events whatever the remaining count.
			mRequestedRoomNumber--;
			sendChannelFetchEvent(false);
			sendMessageFetchEvent();
		}

		@Override
		public void onRunning() {
			sendChannelFetchEvent(true);
		}

	}

	private class UserApiCallback implements ChannelReceiver.OnFinishedCallback {

		String user_id;

		public UserApiCallback() {
		}

		@Override
		public void onSuccess(Bundle resultData) {
			// This reads the counter that fetchUsers counted down while sending, not a count of
			// received replies.
			if (mUserRequestCount <= 0) {
				sendChannelFetchEvent(false);
				sendUserFetchEvent();
			}
		}

		@Override
		public void onError(Bundle resultData) {
			int errorCode = resultData.getInt("ERROR_CODE");
			// 1106: the user no longer exists
			if (errorCode == 1106) {
				mDeletedUserIdSet.add(user_id);
			}
			// Deleted ids are saved only when the counter is zero or below, while the channel
			// fetch state is cleared on every error.
			if (mUserRequestCount <= 0) {
				sendUserFetchEvent();
				saveDeletedUserIds();
			}
			sendChannelFetchEvent(false);
		}

		@Override
		public void onRunning() {
			sendChannelFetchEvent(true);
		}
	}

	private class RoomApiCallback implements ChannelReceiver.OnFinishedCallback {
		public RoomApiCallback() {
		}

		@Override
		public void onSuccess(Bundle resultData) {
			sendChannelFetchEvent(false);
		}

		@Override
		public void onError(Bundle resultData) {
			DDLog.e(TAG, "error fetching rooms");
			sendChannelFetchEvent(false);
		}

		@Override
		public void onRunning() {
			sendChannelFetchEvent(true);
		}
	}

	private class BlockedUserApiCallback implements ChannelReceiver.OnFinishedCallback {
		public BlockedUserApiCallback() {
		}

		@Override
		public void onSuccess(Bundle resultData) {
			sendChannelFetchEvent(false);
		}

		@Override
		public void onError(Bundle resultData) {
			DDLog.e(TAG, "error fetching blocked users");
			sendChannelFetchEvent(false);
		}

		@Override
		public void onRunning() {
			sendChannelFetchEvent(true);
		}
	}

	/**
	 * The state is true when a request starts running and false when it finishes or fails.
	 */
	public interface ChannelFetcherListener {
		void channelFetchEvent(boolean state);
	}

	public interface UserFetcherListener {
		void userFetchEvent();
	}

	public interface MessageFetcherListener {
		void messageFetchEvent();
	}

}
