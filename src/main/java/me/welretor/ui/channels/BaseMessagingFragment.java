/*
 * Sets up the shared parts of a chat screen. It injects the message cache and socket manager,
 * reads the room settings from the arguments, and builds a reversed list above the compose layout.
 * It connects the socket on resume once a subclass has set mRoomId. A fetch turns
 * isFetchingMessages on, and messageFetchEvent turns it off and refreshes the options menu.
 * Subclasses supply the room id and the loader refresh.
 */
package me.welretor.ui.channels;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import de.greenrobot.event.EventBus;
import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.api.websocket.WebSocketManager;
import me.welretor.cache.channels.MessagingManager;
import me.welretor.ui.BaseFragment;

/**
 * The chat screen shared by topic, session and direct rooms: a message list over a compose row.
 * Reads the room arguments, listens on the event bus and fetches a room's new messages.
 */
public abstract class BaseMessagingFragment extends BaseFragment implements ChannelRoomNetworkAdapter.MessageFetcherListener {
    @Inject
    MessagingManager mChannelCache;
    @Inject
    WebSocketManager mWebSocketManager;

    protected MessageComposeLayout mMessageComposeLayout;
    protected RecyclerView mRecyclerView;
    protected Cursor mCursor;
    protected Context mContext;
    protected MenuItem mSyncMenuItem;
    protected String mRoomId;
    protected String mRoomTitle;
    protected boolean isMember;
    protected boolean isRoomOpen;
    protected boolean isFetchingMessages;
    protected boolean mShouldJoinChannel;
    protected int memberCount;
    protected int mBeginIndex;
    /**
     * Starts at the largest int, so no upper bound applies until a subclass narrows it.
     * mBeginIndex, by contrast, comes from the arguments.
     */
    protected int mEndIndex = Integer.MAX_VALUE;
    protected final ConnectivityManager connectivityManager = new ConnectivityManager();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set here because onCreateView passes mContext to the layout manager, and onAttach runs
        // before it.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WelreTorApplication.getInstance().inject(this);
        setHasOptionsMenu(true);
        // Arguments are required here. A missing key reads as 0 or false.
        Bundle args = getArguments();
        mBeginIndex = args.getInt("beginIndex");
        isMember = args.getBoolean("hasJoined");
        memberCount = args.getInt("memberCount");
        mShouldJoinChannel = args.getBoolean("shouldJoin");
        // Registered in onCreate and unregistered in onDestroy as a matched pair. The fragment
        // gets events for its whole life, but not after it is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_messaging_fragment, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.chat_recycler_view);
        // Position 0 is the newest message, shown at the bottom.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, true));
        mMessageComposeLayout = (MessageComposeLayout) view.findViewById(R.id.chat_compose_layout);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subclasses set mRoomId, and until then no socket is opened. Each resume calls connect
        // again.
        if (mRoomId != null) {
            setupWebSocket();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void messageFetchEvent() {
        isFetchingMessages = false;
        // The fetch can end after the fragment is detached, when getActivity is null. Invalidating
        // the menu lets it redraw from the cleared flag.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    protected abstract void refreshCursorLoader();

    protected abstract String getRoomId();

    /**
     * Fetches the room's messages past the last received one; messageFetchEvent follows either way.
     */
    protected void triggerDataSync(Room room) {
        isFetchingMessages = true;
        // Passes this only as the message listener, so the fetch's completion reaches
        // messageFetchEvent.
        new ChannelRoomNetworkAdapter(null, null, this).getNewMessages(room);
    }

    protected void setupWebSocket() {
        mWebSocketManager.connect();
    }

    /**
     * Shares its name with the platform class, so the system service is cast by its full name.
     * With no active network, isOnline returns false.
     */
    static class ConnectivityManager {
        boolean isOnline(Context context) {
            NetworkInfo info = ((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }
}
