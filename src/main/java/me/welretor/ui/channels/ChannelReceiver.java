/*
 * Wraps one ResultReceiver whose handler is bound to the main looper. Results from a background
 * sender are therefore dispatched on the main thread, to whatever callback is set at that moment.
 */
package me.welretor.ui.channels;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import me.welretor.ui.SyncStatusUpdaterFragment;

/**
 * Turns the result codes of a background request (1 running, 2 error, 3 finished) into calls on
 * the callback, on the main thread.
 */
public class ChannelReceiver {
    private SyncStatusUpdaterFragment.OnFinishedCallback mCallback;

    private final ResultReceiver mReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // With no callback set, results are dropped. Any code other than 1, 2 or 3 is ignored.
            if (mCallback == null) {
                return;
            }
            if (resultCode == 1) {
                mCallback.onRunning();
            } else if (resultCode == 2) {
                mCallback.onError(resultData);
            } else if (resultCode == 3) {
                mCallback.onSuccess(resultData);
            }
        }
    };

    /**
     * Adds nothing to the parent type, and setCallback accepts the parent type directly.
     */
    public interface OnFinishedCallback extends SyncStatusUpdaterFragment.OnFinishedCallback {
    }

    public void setCallback(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        mCallback = callback;
    }

    /**
     * Returns the same receiver every time, so a callback set later still gets results from
     * requests already sent.
     */
    public ResultReceiver getReceiver() {
        return mReceiver;
    }
}
