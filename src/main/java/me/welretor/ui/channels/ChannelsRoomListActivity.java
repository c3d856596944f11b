package me.welretor.ui.channels;

import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Hosts the list of the user's direct rooms.
 */
public class ChannelsRoomListActivity extends BaseNavigationDrawerFragmentActivity {

    @Override
    protected Fragment onCreatePane() {
        return new ChannelsRoomListFragment();
    }
}
