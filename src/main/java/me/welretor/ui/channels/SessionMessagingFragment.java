package me.welretor.ui.channels;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.db.tables.channnel.SessionRoomMappingTable;
import me.welretor.events.ChannelEvents;
import me.welretor.ui.agenda.details.FragmentLifecycleListener;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * This class would take the Item id and fetch the appropriate room id and display that in the interface.
 *
 */
public class SessionMessagingFragment extends ChannelMessagingFragment implements FragmentLifecycleListener {
    public static final String ARG_ITEMID = "itemId";

    private String mItemId;
    private Context mContext;
    private static final int MESSAGING_SESSION_CHANNEL_LOADER_ID = 1;
    private boolean isSetUpDone;
    private boolean fetchingSessionChannel;

    public void onEvent(ChannelEvents.SessionChannelEvent event) {
        fetchingSessionChannel = false;
        if (event.isSuccess()) {
            Room sessionRoom = event.getRoom();
            mRoomId = sessionRoom.getId();
            isMember = sessionRoom.isMember();
            triggerDataSync(sessionRoom);
        } else {
            Toast.makeText(getActivity(), R.string.room_creation_error_message, Toast.LENGTH_LONG).show();
        }
    }



    /**
     * new instance of this fragment with the itemId item passed along in the parameter
     * @param itemId ItemID of the item the channel is related to
     * @return SessionMessagingFragment instance
     */
    public static SessionMessagingFragment newInstance(@NonNull String itemId) {

        SessionMessagingFragment fragment = new SessionMessagingFragment();

        Bundle args = new Bundle();
        args.putString(ARG_ITEMID, itemId);
        fragment.setArguments(args);
        args.putString("roomType", "SESSION");
        return fragment;

    }

    public void trackRoomViewing() {
        if (isVisible()) {
            if (StringUtils.isNotEmpty(mRoomId)) {
                MetricBuilder.create()
                        .setMetricType("view")
                        .setIdentifier("chat")
                        .addMetadata("ChannelId", Integer.parseInt(mRoomId))
                        .addMetadata("ItemId", mItemId)
                        .track();
            }
        }
    }


    @Override
    public void onPauseFragment() {
        mMessageComposeLayout.dismissKeyboard();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntentArguments();
        setLoaderId(MESSAGING_SESSION_CHANNEL_LOADER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mAdapter.setItemId(mItemId);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        handleSessionChannels(mItemId);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.

        if (id == MESSAGING_SESSION_CHANNEL_LOADER_ID) {
            return new CursorLoader(getActivity(), SessionRoomMappingTable.buildRoomForItemIdUri(mItemId),
                    UtilCursor.ISessionRoomQuery.PROJECTION,
                    null,
                    null,
                    null);
        } else if (id == MESSAGING_CHANNEL_LOADER_ID) {
            // room message loader of the parent fragment
            return super.onCreateLoader(id, args);
        }
        return null;
    }

    @Override
    protected void refreshCursorLoader() {
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == MESSAGING_SESSION_CHANNEL_LOADER_ID) {
            if (data != null && data.moveToFirst()) {
                // column 2 holds the room id
                mRoomId = Integer.toString(data.getInt(2));
                if (StringUtils.isNotEmpty(mRoomId)) {
                    if (mChannelCache.getRoomForId(mRoomId) != null)
                        isMember = mChannelCache.getRoomForId(mRoomId).isMember();
                    setup();

                }
                setLoaderId(MESSAGING_CHANNEL_LOADER_ID);
                refreshCursorLoader();
            }
        } else if (loader.getId() == MESSAGING_CHANNEL_LOADER_ID) {
            super.onLoadFinished(loader, data);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_room_menu, menu);
        mSyncMenuItem = menu.findItem(R.id.menu_syncing);
        mSyncMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        if (fetchingSessionChannel) {
            if (mSyncMenuItem != null && !mSyncMenuItem.isVisible()) {
                mSyncMenuItem.setVisible(true);
            }
        } else if (isRoomOpen && (!isFetchingMessages)) {
            mSyncMenuItem.setVisible(false);
        }
    }

    private synchronized void setup() {
        if (!isSetUpDone) {
            mBeginIndex = 0;
            isRoomOpen = true;
            setupWebSocket();
            mMessageComposeLayout.setInfo(mRoomId, "SESSION",
                    connectivityManager.isOnline(mContext),
                    null, isRoomOpen, isMember);
            mMessageComposeLayout.setSendButtonState();
            isSetUpDone = true;
            mMessageComposeLayout.setItemId(mItemId);

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }


    private void handleSessionChannels(String itemId) {
        fetchingSessionChannel = true;
        mChannelCache.getSessionChannel(itemId);
    }


    private void getIntentArguments() {
        Bundle args = getArguments();
        if (args.containsKey(ARG_ITEMID)) {
            mItemId = args.getString(ARG_ITEMID);
        }
    }


}
