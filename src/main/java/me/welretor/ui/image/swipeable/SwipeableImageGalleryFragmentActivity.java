/*
 * Launches a full-screen image gallery: the intent extras are the gallery's arguments, and the
 * pane is a new gallery fragment.
 */
package me.welretor.ui.image.swipeable;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.List;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Hosts the full-screen image gallery; the intent extras are the gallery's arguments.
 */
public class SwipeableImageGalleryFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context, List<String> images, int imageIndex, ImageGalleryTracker tracker) {
        // A fragment is built only to take its arguments, so the extras use exactly the keys that
        // createInstance writes.
        return new Intent(context, SwipeableImageGalleryFragmentActivity.class)
                .putExtras(SwipeableImageGalleryFragment.createInstance(images, imageIndex, tracker).getArguments());
    }

    @Override
    protected Fragment onCreatePane() {
        // A fresh fragment; it holds no arguments of its own here.
        return new SwipeableImageGalleryFragment();
    }
}
