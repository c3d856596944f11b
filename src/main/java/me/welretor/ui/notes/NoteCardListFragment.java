/*
 * Lists every session note as a NoteCard, kept current by a cursor loader that watches the note
 * content URI. Each load swaps the adapter cursor, sets an empty message when there are no rows,
 * and rebuilds the options menu so the share-all entry hides when there are no notes. The first
 * load also records a list-view metric. Choosing share-all reads all of the user's notes on a
 * background task, then opens the NoteCard bottom sheet for the whole list. The adapter reuses
 * NoteCard views and replaces their share and edit listeners so that metrics name this list as the
 * view.
 */
package me.welretor.ui.notes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.support.SquidSupportCursorLoader;
import com.yahoo.squidb.utility.SquidCursorAdapter;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.dao.SessionNoteDAO;
import me.welretor.db.spec.SessionNote;
import me.welretor.ui.BaseListFragment;
import me.welretor.util.DDLog;

/**
 * Screen to display all the Notes
 */
public class NoteCardListFragment extends BaseListFragment implements
        LoaderManager.LoaderCallbacks<SquidCursor<SessionNote>> {

    private SquidCursorAdapter mAdapter;
    private SessionNoteDAO mSessionNoteDao;
    private Context mContext;
    /**
     * The fragment runs a single loader under this id; initLoader reuses an existing loader with
     * the same id instead of creating a new one.
     */
    private static final int SESSION_NOTE_LIST_LOADER_ID = 0;
    private TextView mEmptyView;
    /**
     * Limits the list-view metric to the first load, since onLoadFinished runs again whenever the
     * notes change.
     */
    private boolean hasViewBeenTracked = false;

    /**
     * Holds only the most recent share-all task, which onDestroy cancels.
     */
    private FetchAllNotesAsyncTask mFetchAllNotesTasker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This DAO serves the list loader; the background task builds its own.
        mSessionNoteDao = new SessionNoteDAO();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Kept for the adapter, whose NoteCards need an Activity context to open the bottom sheet.
        mContext = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        setFlockActionBarTitle(getResources().getString(R.string.all_notes));

        mAdapter = new NoteCardListAdapter(mContext);
        setListAdapter(mAdapter);
        setListShown(true);

        // ListView styling
        if(getAbsListView() != null && getAbsListView() instanceof ListView) {
            ((ListView) getAbsListView()).setDivider(null);
        }

        // Must run after the list view exists and before the menu is built, since
        // onCreateOptionsMenu reads mEmptyView.
        createCustomEmptyListView();

        getLoaderManager().initLoader(SESSION_NOTE_LIST_LOADER_ID, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share_all_menu, menu);

        // Remove share actions since there are no session notes to share
        if(mEmptyView.getVisibility() == View.VISIBLE) {
            // Depends on onLoadFinished, which shows the empty view and then invalidates the menu
            // so this method runs again.
            menu.findItem(R.id.share_all_notes).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if(item.getItemId() == R.id.share_all_notes) {
            // Do work to share all the session notes; a task from an earlier tap is cancelled,
            // so only one bottom sheet opens and onDestroy cancels the one still running.
            if(mFetchAllNotesTasker != null) {
                mFetchAllNotesTasker.cancel(true);
            }
            mFetchAllNotesTasker = new FetchAllNotesAsyncTask();
            // Each tap starts a new task, which reads the database off the main thread.
            mFetchAllNotesTasker.execute();

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public Loader<SquidCursor<SessionNote>> onCreateLoader(int id, Bundle args) {
        SquidSupportCursorLoader<SessionNote> sessionNoteLoader = mSessionNoteDao.getLoaderForAllNotes(getActivity());
        // Registering the content URI makes the loader reload whenever note rows there change.
        sessionNoteLoader.setNotificationUri(SessionNote.CONTENT_URI);
        return sessionNoteLoader;
    }

    @Override
    public void onLoadFinished(Loader<SquidCursor<SessionNote>> loader, SquidCursor<SessionNote> data) {

        mAdapter.swapCursor(data);
        // moveToFirst is false only for an empty cursor, so the message text is set only when
        // there are no notes.
        if(!data.moveToFirst()) {
            mEmptyView.setText(Html.fromHtml(getString(R.string.no_notes)));
            mEmptyView.setVisibility(View.VISIBLE);
        }
        // Rebuilds the menu so the share-all item follows the empty state.
        getActivity().invalidateOptionsMenu();
        trackViewForNoteList(data);
    }

    @Override
    public void onLoaderReset(Loader<SquidCursor<SessionNote>> loader) {
        // Drops the cursor so the adapter stops reading one the loader is about to release.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mFetchAllNotesTasker != null) {
            // A cancelled AsyncTask skips onPostExecute, so no bottom sheet opens after the
            // fragment is gone.
            mFetchAllNotesTasker.cancel(true);
        }
    }

    private static class NoteCardListAdapter extends SquidCursorAdapter<SessionNote> {

        private Context context;

        public NoteCardListAdapter(Context context) {
            super(new SessionNote());
            this.context = context;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Views are recycled, so an existing card may still show another note; setup and
                // the listeners below are applied again on every call.
                convertView = new NoteCard(context);
            }

            SessionNote item = getItem(position);

            final NoteCard noteCard = (NoteCard) convertView;
            // The share and edit listeners set below replace the ones setup installed, while
            // setup's card-body tap stays in place.
            noteCard.setup(item);
            // Adjust the layout to show the note cards in a list appropriately
            noteCard.adjustButtonLayout();

            Button shareButton = (Button) convertView.findViewById(R.id.share_note);
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the row again at click time, using the position captured for this
                    // binding.
                    SessionNote sessionNote = getItem(position);
                    // Track the clicking of the share button
                    trackShareButtonMetrics(sessionNote.getSessionID());

                    // Reuses the card's own sheet, so email and share behave as on a single card,
                    // with this list as the metric view.
                    noteCard.showBottomSheetForActions(sessionNote, "allSessionNotesList");
                }
            });

            Button editButton = (Button) convertView.findViewById(R.id.edit_note);
            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SessionNote sessionNote = getItem(position);
                    trackEditButtonMetrics(sessionNote.getSessionID());

                    // Start the New Note Activity
                    context.startActivity(NewNoteActivity.createIntent(context,
                            sessionNote.getSessionID(),
                            sessionNote.getTitle(),
                            sessionNote.getContent()));
                }
            });

            return convertView;
        }
    }

    /**
     * Method to track metrics for Edit button
     *
     * @param sessionId - SessionId associated with this session note
     */
    private static void trackEditButtonMetrics(String sessionId) {
        // Track the view
        MetricBuilder.create().setMetricType("view").setIdentifier("editSessionNote").addMetadata("ItemId", sessionId)
                .addMetadata("Exists", true).track();

        // Track the button click for editing this session note
        MetricBuilder.create().setMetricType("action").setIdentifier("editSessionNoteButton").addMetadata("ItemId", sessionId)
                .addMetadata("View", "allSessionNotesList").track();
    }

    /**
     * Method to track metrics for Share button
     *
     * @param sessionId - SessionId associated with this session note
     */
    private static void trackShareButtonMetrics(String sessionId) {
        // Track the button click for sharing this session note
        MetricBuilder.create().setMetricType("action").setIdentifier("shareSessionNotesButton").addMetadata("ItemId", sessionId)
                .addMetadata("View", "allSessionNotesList").addMetadata("Type", "item").track();
    }


    /**
     * Method to show the empty views when no session notes were found
     */

    private void createCustomEmptyListView() {
        // Wraps the message in a full-size centred layout added beside the list in its parent, so
        // the text appears centred when the list is empty.
        LinearLayout mLayout = new LinearLayout(getActivity());
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLayout.setGravity(Gravity.CENTER);

        mEmptyView = new TextView(getActivity());
        mEmptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mEmptyView.setId(R.id.empty_list_textview);
        mEmptyView.setVisibility(View.GONE);

        mLayout.addView(mEmptyView);

        ((ViewGroup)getAbsListView().getParent()).addView(mLayout);
        // The list then shows mEmptyView in place of itself while the adapter has no rows, and
        // hides it otherwise.
        getAbsListView().setEmptyView(mEmptyView);

    }

    /**
     * Method to track the view of the notes together
     *
     * @param cursor Cursor holding the loaded session notes
     */
    private void trackViewForNoteList(SquidCursor<SessionNote> cursor) {
        // The flag is set before the rows are read, so a failure below still blocks any later
        // attempt.
        if(!hasViewBeenTracked && cursor != null) {
            hasViewBeenTracked = true;
            List<Integer> sessionIdList = new ArrayList<Integer>();

            try {
                SessionNote sessionNote = new SessionNote();

                // Moves the same cursor the adapter reads from; the loop copies every row into one
                // reused SessionNote.
                cursor.moveToFirst();

                while(!cursor.isAfterLast()) {
                    sessionNote.readPropertiesFromCursor(cursor);
                    // A non-numeric session id throws here; the catch logs it and returns without
                    // sending the metric.
                    sessionIdList.add(Integer.parseInt(sessionNote.getSessionID()));

                    cursor.moveToNext();
                }
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
                return;
            }

            MetricBuilder.create().setMetricType("view").setIdentifier("allSessionNotesList").addMetadata("ItemIds", sessionIdList).track();
        }
    }

    /**
     * AsyncTask to fetch all the session notes before triggering tracking metrics and sharing all of them
     */
    private class FetchAllNotesAsyncTask extends AsyncTask<Void, Void, List<SessionNote>> {

        @Override
        protected List<SessionNote> doInBackground(Void... params) {
            SessionNoteDAO sessionNoteDAO = new SessionNoteDAO();
            // Runs on a background thread; the returned list reaches onPostExecute on the main
            // thread.
            return sessionNoteDAO.getAllNotesByUser();
        }

        @Override
        protected void onPostExecute(List<SessionNote> sessionNoteList) {
            super.onPostExecute(sessionNoteList);

            // Pass the session notes to the bottom sheet for the share/email logic
            NoteCard noteCard = new NoteCard(getActivity());
            // The NoteCard is built only to reuse its bottom sheet and its email and share logic;
            // it is never added to a layout.
            noteCard.showBottomSheetForActions(sessionNoteList, "allSessionNotesList");
        }
    }
}
