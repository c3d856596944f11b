/*
 * Shows the scans of one session in a RecyclerView, loaded by the same AttendeeScanLoader the
 * scanner activity uses. onAttach keeps the context, and onCreateView builds the list and reads
 * the session id and a preformatted scan count from the arguments. onResume styles the host
 * activity's toolbar and restarts the loader. Each load result fills the adapter, or hides the
 * list when there is nothing to show. On pause, the adapter's current list is split into known and
 * unknown scans for a view metric.
 */
package me.welretor.ui.agenda.attendeescan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class ScannedUserListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<AttendeeScanViewModel>> {

    /**
     * Argument keys read in onCreateView; the count is stored as a String and shown as-is in the
     * toolbar subtitle.
     */
    public static final String ARGS_ATTENDEE_SCAN_COUNT = "attendeeScanCount";
    public static final String ARGS_ATTENDEE_SCAN_SESSION_ID = "attendeeScanSessionId";
    /**
     * Id within this fragment's own LoaderManager.
     */
    private static final int ATTENDEE_SCAN_LOADER_ID = 0;
    private LinearLayoutManager mLayoutManager;
    private Context mContext;
    private ScannedUserListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private String mScanCount;
    private String mSessionId;

    /**
     * Sets no arguments; the caller must add the session id and count under the ARGS_ keys, or
     * both fields stay null.
     */
    public static ScannedUserListFragment createFragment() {
        return new ScannedUserListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreateView, which uses it for the layout manager and adapter.
        mContext = context;
    }

    @Override
    public Loader<List<AttendeeScanViewModel>> onCreateLoader(int id, final Bundle args) {
        // mSessionId is set in onCreateView, which runs before onResume starts this loader.
        return new AttendeeScanLoader(mContext, mSessionId);
    }

    @Override
    public void onLoadFinished(Loader<List<AttendeeScanViewModel>> loader, List<AttendeeScanViewModel> data) {
        // A null or empty result only hides the list; the adapter keeps whatever data it had
        // before.
        if (data != null && data.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdapter.setData(data);
        } else {
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AttendeeScanViewModel>> loader) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // mAdapter exists once onCreateView has run; the metric uses whatever list the adapter
        // holds at pause time.
        trackAttendeeScanList(mAdapter.getScannedAttendeeList());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.session_scan_list_view, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.scanned_user_list_recycler_view);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ScannedUserListAdapter(mContext);
        mRecyclerView.setAdapter(mAdapter);

        Bundle args = getArguments();
        if (args != null && args.containsKey(ARGS_ATTENDEE_SCAN_SESSION_ID)) {
            mSessionId = args.getString(ARGS_ATTENDEE_SCAN_SESSION_ID);
        }
        if (args != null && args.containsKey(ARGS_ATTENDEE_SCAN_COUNT)) {
            mScanCount = args.getString(ARGS_ATTENDEE_SCAN_COUNT);
        }

        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupCustomToolbar();
        // restartLoader drops any earlier loader under this id, so each resume reloads from the
        // database.
        getLoaderManager().restartLoader(ATTENDEE_SCAN_LOADER_ID, null, this);
    }

    private void setupCustomToolbar() {
        // getView is non-null only after onCreateView, which is why this runs from onResume. The
        // toolbar lives in the fragment's layout but becomes the activity's action bar.
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.scan_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        // Setup custom brand color and white title to this toolbar
        int brandColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(activity), R.color.action_bar_background,
                activity);
        ColorDrawable colorDrawable = new ColorDrawable(brandColor);
        activity.getSupportActionBar().setBackgroundDrawable(colorDrawable);
        activity.getSupportActionBar().setTitle(getString(R.string.attendees));
        // For example, a count of "5" gives "5 ", then the attendees string, a space and the
        // lowercased scanned string.
        activity.getSupportActionBar().setSubtitle(mScanCount + " "
                + getString(R.string.attendees) + " " + StringUtils.lowerCase(getString(R.string.scanned)));
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void trackAttendeeScanList(List<AttendeeScanViewModel> modelList) {
        int scanCount = 0;
        int unknownScanCount = 0;
        for (AttendeeScanViewModel model : modelList) {
            // Entries whose last name equals the attendee string, ignoring case, count as unknown.
            // For example, three entries with one such last name give ScanCount 2 and
            // UnknownScanCount 1.
            if (model.lastName.equalsIgnoreCase(mContext.getString(R.string.attendee))) {
                unknownScanCount++;
            } else {
                scanCount++;
            }
        }
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("scanList")
                .addMetadata("ItemId", mSessionId)
                .addMetadata("ScanCount", scanCount)
                .addMetadata("UnknownScanCount", unknownScanCount)
                .track();
    }
}
