package me.welretor.ui.photofeed;

import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Hosts the photo feed; the extra "TITLE" is its title.
 */
public class PhotoFeedFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    @Override
    protected Fragment onCreatePane() {
        return new PhotoFeedFragment();
    }
}
