/*
 * Reads an item's bookmark flag from the content provider and sets the button's label and color
 * from it. On a click it logs a metric, shows a loading state, and queues the toggling job. It
 * then queues a second job that posts afterContextualButtonClicked to the main thread. The button
 * shows the flag only as it was read at setup, so setupContextualButton must run again for the
 * label to follow a change.
 */
package me.welretor.ui.agenda.details;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import javax.inject.Inject;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.db.tables.ItemTable;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.views.ColoredButton;

/**
 * Drives the session's contextual button: it shows whether the item is bookmarked and toggles the
 * bookmark through BookMarkerJob, calling back once the job has run.
 */
public class ContextualButtonManager {
    private final ColoredButton mButton;
    private final Activity mActivity;
    private final ContextualButtonClickCallback mCallback;
    private String mViewTracking;
    @Inject ApiJobManager mApiJobManager;

    public interface ContextualButtonClickCallback {
        void showContextualButtonLoading();

        void afterContextualButtonClicked();
    }

    public ContextualButtonManager(ColoredButton button, Activity activity, ContextualButtonClickCallback callback) {
        mButton = button;
        mActivity = activity;
        mCallback = callback;
        // Fills mApiJobManager. This must happen here, before any click can reach the listener
        // that uses it.
        WelreTorApplication.getInstance().inject(this);
    }

    /**
     * Names the view in the button's metric.
     */
    public void setViewTracking(String viewTracking) {
        mViewTracking = viewTracking;
    }

    public void setupContextualButton(AgendaDTO agendaDTO) {
        final String itemId = agendaDTO.getItem().getId();
        // Captured once, so every click on this listener sends the opposite of this value. For
        // example, a stored flag of 1 gives the bookmarked label and color, and a click queues
        // BookMarkerJob(itemId, false).
        final boolean bookmarked = isBookmarked(itemId);
        mButton.setData(mActivity.getString(bookmarked ? R.string.session_bookmarked : R.string.session_bookmark),
                mActivity.getResources().getColor(bookmarked ? R.color.session_bookmarked : R.color.colorPrimary), v -> {
                    MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier(bookmarked ? "unbookmarkButton" : "bookmarkButton")
                            .addMetadata("ItemId", itemId)
                            .addMetadata("View", mViewTracking)
                            .track();
                    // Loading is shown before the jobs are queued, so the two callbacks bracket
                    // the background work.
                    mCallback.showContextualButtonLoading();
                    mApiJobManager.addJobInBackground(new BookMarkerJob(itemId, !bookmarked));
                    // Jobs run one after another, so this runs once the bookmark job is done.
                    mApiJobManager.addJobInBackground(() -> new Handler(Looper.getMainLooper()).post(mCallback::afterContextualButtonClicked));
                });
    }

    private boolean isBookmarked(String itemId) {
        // Runs the query on the calling thread. A null cursor, no row, or any value other than 1
        // counts as not bookmarked. The finally block closes the cursor on every path, including
        // the early return.
        Cursor cursor = mActivity.getContentResolver().query(ItemTable.buildItemUri(itemId), new String[]{"bookmarked"}, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
