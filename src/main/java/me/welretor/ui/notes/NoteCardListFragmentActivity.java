/*
 * Opens the list of session notes; the intent carries no extras, and the pane is a new
 * NoteCardListFragment.
 */
package me.welretor.ui.notes;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Hosts the list of every session note.
 */
public class NoteCardListFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, NoteCardListFragmentActivity.class);
    }

    @Override
    protected Fragment onCreatePane() {
        // Built without arguments.
        return new NoteCardListFragment();
    }
}
