/*
 * Shows the chat of a direct room with one other user and adds a menu entry that blocks that user.
 * The factory packs the room id, title, user id and the room type GROUP into the arguments.
 * onCreate reads the user id back. Once the activity exists, the title is set, the message loader
 * is refreshed and a sync is started for the room. Blocking runs as a background job.
 */
package me.welretor.ui.channels;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import javax.inject.Inject;

import me.welretor.R;
import me.welretor.job.ApiJobManager;
import me.welretor.job.channels.BlockUserJob;

/**
 * The chat of a GROUP (direct) room with one other user, who can be blocked from its menu.
 */
public class DirectMessagingFragment extends ChannelMessagingFragment {
    @Inject
    ApiJobManager mJobManager;
    /**
     * The other user's id, read from the arguments in onCreate; the block job is given it.
     */
    private String mUserId;

    public static DirectMessagingFragment newInstance(String roomId, String title, String userId) {
        DirectMessagingFragment fragment = new DirectMessagingFragment();
        Bundle args = new Bundle();
        args.putString("roomId", roomId);
        args.putString("roomTitle", title);
        args.putString("userId", userId);
        fragment.setArguments(args);
        args.putString("roomType", "GROUP");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserId = getArguments().getString("userId");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mRoomTitle, mRoomId and mChannelCache are inherited, so this runs after the superclass
        // has set them up.
        getFlockActionBar().setTitle(mRoomTitle);
        refreshCursorLoader();
        // Looks the room up by its id and asks the superclass to sync its data.
        triggerDataSync(mChannelCache.getRoomForId(mRoomId));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_direct_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.chat_menu_block) {
            // The block runs off the UI thread, and the item is reported as handled.
            mJobManager.addJobInBackground(new BlockUserJob(mUserId));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
