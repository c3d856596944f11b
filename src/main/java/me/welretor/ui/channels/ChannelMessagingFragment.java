/*
 * Shows the messages of one topic channel. Arguments supply the room id, title and type, and a
 * CursorLoader reads the room's messages newest first into a ChannelAdapter. Each finished load
 * also passes the cursor to a ChannelRoomNetworkAdapter so that users with missing names get
 * requested. Loads restart when the activity is created for a TOPIC room, when fetched messages
 * are reported while the fragment is visible, and on refreshCursorLoader. onCreate must run before
 * the view and activity callbacks, since it reads the room id and type and sets the loader id they
 * use.
 */
package me.welretor.ui.channels;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import me.welretor.ChannelStateManager;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.events.ChannelEvents;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

public class ChannelMessagingFragment extends BaseMessagingFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * onCreate copies this into mLoaderId, and onCreateLoader builds a loader only for this id,
	 * returning null for any other.
	 */
	protected static final int MESSAGING_CHANNEL_LOADER_ID = 1955;
	protected ChannelAdapter mAdapter;

	protected ChannelRoomNetworkAdapter mChannelRoomNetworkAdapter;
	protected String mRoomType;
	/**
	 * Id used by every restartLoader call here; it stays zero until onCreate sets it.
	 */
	private int mLoaderId;

	public ChannelMessagingFragment() {
	}

	public int getLoaderId() {
		return mLoaderId;
	}

	public void setLoaderId(int loaderId) {
		mLoaderId = loaderId;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void onEvent(ChannelEvents.TopicChannelJoinEvent event) {
		// The spinner that onCreateView starts when joining is hidden whether the join succeeded
		// or failed.
		mMessageComposeLayout.mChannelJoinButton.hideProgress();
		if (event.isSuccess()) {
			// isSuccess is true on this branch, so the user becomes a member and the compose bar
			// is redrawn with that state.
			isMember = event.isSuccess();
			memberCount = event.getMemberCount();
			mMessageComposeLayout.setInfo(mRoomId, mRoomType, connectivityManager.isOnline(mContext), null, isRoomOpen, isMember);
			if (StringUtils.equals(mRoomType, "TOPIC")) {
				setMemberCountSubtitle();
			}
		} else {
			Toast.makeText(mContext, R.string.channel_join_error_message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * All values go into the arguments bundle. getIntentArguments reads back only roomId,
	 * roomTitle and roomType.
	 */
	public static ChannelMessagingFragment newInstance(@NonNull String roomId, @NonNull String roomName, int beginIndex, @NonNull boolean hasJoined, int memberCount, boolean shouldJoin) {
		ChannelMessagingFragment fragment = new ChannelMessagingFragment();
		Bundle args = new Bundle();
		args.putString("roomId", roomId);
		args.putString("roomTitle", roomName);
		args.putInt("beginIndex", beginIndex);
		args.putBoolean("hasJoined", hasJoined);
		args.putInt("memberCount", memberCount);
		args.putBoolean("shouldJoin", shouldJoin);
		fragment.setArguments(args);
		// The room type travels in the arguments, so a fragment the system recreates is still
		// "TOPIC". The topic-only steps in onActivityCreated depend on it.
		args.putString("roomType", "TOPIC");
		return fragment;
	}

	@Override
	public void messageFetchEvent() {
		super.messageFetchEvent();
		// Only a visible fragment re-queries; otherwise the shown cursor stays as it was until
		// another restart.
		if (isVisible()) {
			getLoaderManager().restartLoader(mLoaderId, null, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// create adapter to fetch users and rooms
		mChannelRoomNetworkAdapter = new ChannelRoomNetworkAdapter(null, null, null);
		// Arguments are read before the loader id is set and before any view or loader code uses
		// mRoomId or mRoomType.
		getIntentArguments();
		setLoaderId(MESSAGING_CHANNEL_LOADER_ID);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.channel_message_menu, menu);
		// The channel menu is inflated first, then the base class adds its own items.
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_channel_info:
				trackInfoMenuClick();
				// The description comes from the channel cache, so getRoomForId must return a room
				// for mRoomId at this point.
				startActivity(ChannelInfoActivity.createIntent(getActivity(), mRoomId, mRoomTitle,
						mChannelCache.getRoomForId(mRoomId).getDescription(), isMember));
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only a TOPIC room gets its title, subtitle, first load and data sync here; newInstance
		// always stores TOPIC.
		if (StringUtils.equals("TOPIC", mRoomType)) {
			getFlockActionBar().setTitle(mRoomTitle);
			setMemberCountSubtitle();
			getLoaderManager().restartLoader(mLoaderId, null, this);
			triggerDataSync(mChannelCache.getRoomForId(getRoomId()));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		mAdapter = new ChannelAdapter(mContext, mCursor);
		mRecyclerView.setAdapter(mAdapter);
		mMessageComposeLayout.setInfo(mRoomId, mRoomType, connectivityManager.isOnline(mContext), null, isRoomOpen,
				isMember);
		if (mShouldJoinChannel) {
			// mRoomId must be numeric, because Integer.parseInt throws on anything else; onEvent
			// hides the progress once the join result arrives.
			mChannelCache.joinTopicChannel(Integer.parseInt(mRoomId));
			mMessageComposeLayout.mChannelJoinButton.showProgress();
		}
		return rootView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == MESSAGING_CHANNEL_LOADER_ID) {
			// The URI is built from the room id and the index window mBeginIndex to mEndIndex,
			// sorted by message_index descending, so row 0 is the newest message.
			return new CursorLoader(getActivity(),
					MessageTable.buildMessagingUri(mRoomId, mBeginIndex, mEndIndex, 1),
					UtilCursor.IChannelMessageBlockedUserQuery.PROJECTION, null, null, "message_index DESC ");
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mCursor = data;
		if (mChannelRoomNetworkAdapter != null) {
			mChannelRoomNetworkAdapter.getChannelUsers(data);
		}
		// The adapter always takes the new cursor, as the loader closes the old one; an empty
		// result leaves the stored message indexes as they were.
		mAdapter.swapCursor(data);
		if (mCursor != null && mCursor.moveToFirst()) {
			// Column 2 of the first row is saved as both the latest and the last received index;
			// ChannelRoomNetworkAdapter.hasMoreMessages compares the server count against the last
			// received one.
			ChannelStateManager.setLatestMessageForRoomId(mContext, mRoomId, mCursor.getInt(2));
			ChannelStateManager.setLastReceivedMessageForRoomId(mContext, mRoomId, mCursor.getInt(2));
			// Position 0 holds the newest row under the descending sort.
			mRecyclerView.scrollToPosition(0);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	protected void refreshCursorLoader() {
		getLoaderManager().restartLoader(mLoaderId, null, this);
	}

	@Override
	protected String getRoomId() {
		return mRoomId;
	}

	private void trackInfoMenuClick() {
		MetricBuilder.create()
				.setMetricType("action")
				.setIdentifier("chatButton")
				.addMetadata("ChannelId", Integer.parseInt(getRoomId()))
				.addMetadata("Type", "info")
				.track();
	}

	private void getIntentArguments() {
		Bundle args = getArguments();
		// A missing key leaves the matching field unchanged.
		if (args.containsKey("roomId")) {
			mRoomId = args.getString("roomId");
		}
		if (args.containsKey("roomTitle")) {
			mRoomTitle = args.getString("roomTitle");
		}
		if (args.containsKey("roomType")) {
			mRoomType = args.getString("roomType");
		}
	}

	private void setMemberCountSubtitle() {
		// A zero or negative count leaves the subtitle as it was; a count of 12 shows "12", a
		// space, then the joined string.
		if (memberCount > 0) {
			StringBuilder subtitleBuilder = new StringBuilder().append("" + memberCount).append(" ").append(getString(R.string.joined));
			getFlockActionBar().setSubtitle(subtitleBuilder.toString());
		}
	}
}
