/*
 * Loads one user row through a CursorLoader from the content URI given in the "ARGS" argument. It
 * fills the profile layout's name, title, company and picture from that row and sets the action
 * bar title to the name. The loaded row is kept as mUser, which the request-meeting menu item
 * needs. Until the load finishes, that item falls through to the default handling.
 */
package me.welretor.ui.user.profilev2;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.requestmeeting.RequestMeetingActivity;
import me.welretor.views.CircularPersonView;

/**
 * A user's profile from the local user table: picture, name, title and company. The "ARGS"
 * argument is the user's content URI. Its menu requests a meeting with the user.
 */
public class ProfileV2Fragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Column order matters because onLoadFinished reads by index: 0 first name, 1 last name, 2
     * title, 3 company, 4 image URL, 5 user id.
     */
    private static final String[] PROJECTION = {"first_name", "last_name", "title", "company", "image_url", "user_id"};
    /**
     * Stays null until the first row loads.
     */
    private User mUser;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.products_profile, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader. initLoader reuses an existing loader with that id, so a
        // recreated view gets the last cursor again instead of running a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Requires the "ARGS" argument to hold a content URI string. There is no selection or sort
        // order, so the first row the provider returns is the one shown.
        return new CursorLoader(getContext(), Uri.parse(getArguments().getString("ARGS")), PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Skips a null or empty cursor. It also skips a result that arrives after the view is
        // gone, because the views below are looked up through getView().
        if (data == null || !data.moveToFirst() || getView() == null) {
            return;
        }
        // The arguments are, in order: user id, first name, last name, image URL, then null.
        mUser = User.createUserForCircularPersonView(data.getString(5), data.getString(0), data.getString(1), data.getString(4), null);
        mUser.setTitle(data.getString(2));
        mUser.setCompany(data.getString(3));
        String name = mUser.getName();
        setFlockActionBarTitle(name);
        ((TextView) getView().findViewById(R.id.profile_name)).setText(name);
        ((TextView) getView().findViewById(R.id.profile_title)).setText(data.getString(2));
        ((TextView) getView().findViewById(R.id.profile_company)).setText(data.getString(3));
        ((CircularPersonView) getView().findViewById(R.id.profile_picture)).setGenericData(data.getString(4), name);
    }

    /**
     * No adapter holds the cursor, so nothing needs releasing, and the views keep their text.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.profile_request_meeting && mUser != null) {
            startActivity(RequestMeetingActivity.createRequestMeetingActivityIntent(getContext(), mUser));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
