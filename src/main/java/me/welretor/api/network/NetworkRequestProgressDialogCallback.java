package me.welretor.api.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.util.DDLog;

/**
 * Shows a progress dialog with the given message while the request runs and dismisses it on either
 * outcome; with a success message, that message is shown when the request succeeds.
 */
public abstract class NetworkRequestProgressDialogCallback<T> extends NetworkRequestCallBack<T> {
    private final Activity mActivity;
    private final int mSuccessRes;
    private final ProgressDialog mDialog;

    public NetworkRequestProgressDialogCallback(Activity activity, int messageRes) {
        this(activity, messageRes, 0);
    }

    public NetworkRequestProgressDialogCallback(Activity activity, int messageRes, int successRes) {
        mActivity = activity;
        mSuccessRes = successRes;
        mDialog = ProgressDialog.show(activity, "", activity.getString(messageRes), true);
    }

    public abstract void onResult(ApiResponse<T> response);

    public abstract void onError(ResponseException e);

    @Override
    protected void handleResponse(ApiResponse<T> response) {
        dismiss();
        if (mSuccessRes != 0) {
            Toast.makeText(mActivity, mSuccessRes, Toast.LENGTH_LONG).show();
        }
        onResult(response);
    }

    @Override
    protected void handleError(ResponseException e) {
        dismiss();
        onError(e);
    }

    private void dismiss() {
        try {
            // the activity may be finishing, and its window gone, by the time the answer comes
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (RuntimeException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }
    }
}
