package me.welretor.ui;

import android.os.Bundle;

/**
 * Holder of the callback through which data syncs report their progress.
 */
public class SyncStatusUpdaterFragment {

    /** Called on the main thread. */
    public interface OnFinishedCallback {
        void onSuccess(Bundle resultData);

        void onRunning();

        void onError(Bundle resultData);
    }
}
