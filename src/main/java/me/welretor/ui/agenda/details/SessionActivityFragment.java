/*
 * Reuses the activity feed for a single session and adds a second loader for that session's
 * showups. newInstance stores the session's item URI and name as arguments. onCreateLoader answers
 * SHOWUP_LOADER_ID by taking the last path segment of that URI as the session ID, and defers every
 * other ID to the parent. When the feed's loader (ID 0) finishes, the showup loader is restarted.
 * Its rows become Showup objects that are passed to the registered OnActivityDataLoadedListener.
 */
package me.welretor.ui.agenda.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.model.Showup;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

public class SessionActivityFragment extends ActivityFeedFragment {
    /**
     * Must differ from 0, which onLoadFinished treats as the feed's loader.
     */
    private static final int SHOWUP_LOADER_ID = 602;
    private static final String ARG_ITEM_NAME = "itemName";
    private String mItemName;
    private OnActivityDataLoadedListener mOnActivityDataLoadedListener;

    public static SessionActivityFragment newInstance(String sessionId, String sessionName) {
        SessionActivityFragment itemActivityFragment = new SessionActivityFragment();
        Bundle b = new Bundle();
        // Stored as a URI string; onCreateLoader parses it back and uses its last path segment as
        // the session ID.
        b.putString("ARGS", ItemTable.buildItemUri(sessionId).toString());
        b.putString(ARG_ITEM_NAME, sessionName);
        itemActivityFragment.setArguments(b);
        return itemActivityFragment;
    }

    public SessionActivityFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set again in onCreateView, after the parent has built its view.
        setFlockActionBarTitle(getItemName());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater,container, savedInstanceState);
        setFlockActionBarTitle(getItemName());
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == SHOWUP_LOADER_ID) {
            // A missing or blank argument, or a blank last segment, falls through to the parent's
            // loader.
            if (getArguments() != null && StringUtils.isNotBlank(getArguments().getString("ARGS"))) {
                Uri uri = Uri.parse(getArguments().getString("ARGS"));
                String sessionId = uri.getLastPathSegment();
                if (StringUtils.isNotBlank(sessionId)) {
                    return new CursorLoader(getActivity(), ShowupTable.buildShowupsForItemUri(sessionId), UtilCursor.IShowupQuery.PROJECTION, null, null, null);
                }
            }
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        // Showups are read from the first row, even when the same cursor is delivered again.
        if (mOnActivityDataLoadedListener != null && loader.getId() == SHOWUP_LOADER_ID) {
            List<Showup> showupList = new ArrayList<>();
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Showup showup = new Showup(cursor);
                showupList.add(showup);
            }
            mOnActivityDataLoadedListener.onShowupsLoaded(showupList);
        } else if (loader.getId() == 0) {
            // The activity feed has loaded; now load the showups for this item
            getLoaderManager().restartLoader(SHOWUP_LOADER_ID, null, this);
        }
    }

    /**
     * While this is null, finished showup cursors are not read and no list is built.
     */
    protected void setActivityDataLoadedListener(OnActivityDataLoadedListener onActivityDataLoadedListener) {
        this.mOnActivityDataLoadedListener = onActivityDataLoadedListener;
    }

    protected String getItemName() {
        // Returns an empty string when the name argument is missing or blank.
        return (getArguments() != null && StringUtils.isNotBlank(getArguments().getString(ARG_ITEM_NAME)))
                ? getArguments().getString(ARG_ITEM_NAME) : "";
    }

    public interface OnActivityDataLoadedListener {
        void onShowupsLoaded(List<Showup> showupList);
    }
}
