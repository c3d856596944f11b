/*
 * Loads direct rooms through a CursorLoader, newest message first, and shows them with a private
 * CursorAdapter. The network adapter is created in onCreate, where it fetches blocked users and
 * rooms. It receives every loaded cursor and is cleaned up in onDestroy. A tap rebuilds the room
 * from its cursor row and opens its direct chat.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.welretor.R;
import me.welretor.api.model.v2.channels.RoomMessageUser;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.ui.BaseListFragment;

/**
 * The user's direct (GROUP) rooms that have messages, each with the other user and the latest
 * message. Rooms, their new messages and unknown users are fetched as the list loads; the list
 * reloads as they are stored.
 */
public class ChannelsRoomListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ChannelRoomNetworkAdapter.UserFetcherListener {
    /**
     * Each column is qualified by its table, because the rows combine rooms, members, messages and
     * users, and user_id occurs in more than one of them. RoomMessageUser reads rows built from
     * this list.
     */
    private static final String[] PROJECTION = {"room._id", "room.room_id", "room.type", "room.title", "room.count",
            "room_user.user_id", "room_user.is_deleted", "message.message_index", "message.created", "message.data",
            "message.user_id", "message.type", "user.image_url", "user.first_name", "user.last_name"};

    private ChannelRoomNetworkAdapter mChannelRoomNetworkAdapter;
    private CursorAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFlockActionBarTitle(R.string.chat_direct_messages);
        // Registered only as the user listener, so userFetchEvent is its one callback here.
        mChannelRoomNetworkAdapter = new ChannelRoomNetworkAdapter(null, this, null);
        mChannelRoomNetworkAdapter.fetchBlockedUsers();
        // Started before the list exists. The results reach the screen through the loader, not
        // directly.
        mChannelRoomNetworkAdapter.fetchRooms();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor, so the list stays empty until the first load
        // finishes.
        mAdapter = new RoomAdapter(getActivity());
        setListAdapter(mAdapter);
        // Loader id 0 is this fragment's only loader, and initLoader reuses it across
        // configuration changes.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        mChannelRoomNetworkAdapter.clean();
        super.onDestroy();
    }

    /**
     * Rows are bound again, so users found deleted meanwhile are named as such.
     */
    @Override
    public void userFetchEvent() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(AbsListView listView, View view, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // Positions match cursor rows because the adapter adds no extra rows. Moving to the
        // clicked position therefore selects that room.
        cursor.moveToPosition(position);
        RoomMessageUser room = new RoomMessageUser(cursor);
        startActivity(MessagingActivity.createIntentDirect(getActivity(), room.getRoomId(), room.getRoomTitle(), room.getUserId()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only GROUP rooms are queried. Sorting by message.created DESC puts the room with the
        // latest message first.
        return new CursorLoader(getActivity(), RoomTable.buildRoomForTypeUri("GROUP"), PROJECTION, null, null,
                "message.created DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The network adapter sees each new cursor before the list shows it.
        mChannelRoomNetworkAdapter.getData(data);
        // CursorAdapter.swapCursor does not close the old cursor; the loader owns and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor that the loader is about to close.
        mAdapter.swapCursor(null);
    }

    private static class RoomAdapter extends CursorAdapter {

        RoomAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.chat_room_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            RoomMessageUser room = new RoomMessageUser(cursor);
            ((TextView) view.findViewById(R.id.chat_room_name)).setText(room.getRoomTitle());
            ((TextView) view.findViewById(R.id.chat_room_message)).setText(room.getMessage());
            // Picasso cancels an earlier load into a reused row's ImageView, so a recycled row
            // does not show the previous room's image.
            Picasso.with(context).load(room.getImageUrl()).into((ImageView) view.findViewById(R.id.chat_room_image));
        }
    }
}
