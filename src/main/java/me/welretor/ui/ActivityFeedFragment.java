/*
 * onActivityCreated starts loader 0, and onCreateLoader takes the last path segment of the ARGS
 * URI as the item id for a FeedLoader built with the injected service. The loader turns each feed
 * activity into a MatrixCursor row of running index, text and formatted time. onLoadFinished swaps
 * that cursor into a two-line SimpleCursorAdapter and replaces the loading view with the list.
 * Injection in onCreate must happen before onCreateLoader runs, because the service is handed to
 * the loader there.
 */
package me.welretor.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import java.text.DateFormat;
import java.util.Date;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.api.model.v2.services.ActivityFeedV2Service;
import me.welretor.api.services.ResponseException;
import me.welretor.util.DDLog;

/**
 * Activity feed of the item whose URI string is in the "ARGS" argument, read from the server by
 * loader 0; each row shows the text and its time. Other loader ids are left to subclasses.
 */
public class ActivityFeedFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int FEED_LOADER_ID = 0;
    /**
     * Cursor adapters need an _id column; here it holds the row index, not a server id.
     */
    private static final String[] COLUMNS = {"_id", "text", "created"};
    @Inject ActivityFeedV2Service mActivityFeedService;
    private SimpleCursorAdapter mAdapter;

    public ActivityFeedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WelreTorApplication.getInstance().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{"text", "created"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        setListAdapter(mAdapter);
        // The loading view stays in place until the first result arrives in onLoadFinished.
        setListShown(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(FEED_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // For example, an ARGS value ending in "/items/42" gives the item id "42".
        String itemId = Uri.parse(getArguments().getString("ARGS")).getLastPathSegment();
        return new FeedLoader(getActivity(), mActivityFeedService, itemId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == FEED_LOADER_ID) {
            mAdapter.swapCursor(cursor);
            setListShown(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == FEED_LOADER_ID) {
            // Clears the adapter's reference to the feed cursor so the reset loader's data is no
            // longer shown.
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Reads the feed once; a failed request gives an empty feed.
     */
    private static class FeedLoader extends AsyncTaskLoader<Cursor> {
        private final ActivityFeedV2Service mService;
        private final String mItemId;
        private Cursor mCursor;

        FeedLoader(Context context, ActivityFeedV2Service service, String itemId) {
            super(context);
            mService = service;
            mItemId = itemId;
        }

        @Override
        protected void onStartLoading() {
            // A cached cursor, kept from an earlier load, is handed back without a new server
            // request.
            if (mCursor != null) {
                deliverResult(mCursor);
            } else {
                forceLoad();
            }
        }

        @Override
        public Cursor loadInBackground() {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            try {
                // The counter starts at 0 and becomes _id, so three activities get ids 0, 1 and 2.
                int row = 0;
                for (ActivityFeedV2Service.FeedActivity activity : mService.getItemActivities(mItemId)) {
                    // created is read as epoch milliseconds by new Date and formatted in the
                    // device's default date-time style.
                    cursor.addRow(new Object[]{row++, activity.text, DateFormat.getDateTimeInstance().format(new Date(activity.created))});
                }
            } catch (ResponseException e) {
                // Only ResponseException is caught; the cursor built so far, possibly empty, is
                // still returned.
                DDLog.e(DDLog.DEFAULT_TAG, "Activity feed failed", e);
            }
            return cursor;
        }

        @Override
        public void deliverResult(Cursor cursor) {
            // Cached so that onStartLoading can deliver it again without reloading.
            mCursor = cursor;
            super.deliverResult(cursor);
        }
    }
}
