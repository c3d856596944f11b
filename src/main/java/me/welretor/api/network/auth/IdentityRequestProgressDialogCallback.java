package me.welretor.api.network.auth;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import me.welretor.util.DDLog;

/**
 * Receives an identity service answer on the main thread, with a progress dialog shown until it
 * comes; every failure, an HTTP error included, reaches handleError.
 */
public abstract class IdentityRequestProgressDialogCallback<T> implements Response.Listener<T>, Response.ErrorListener {
    private final ProgressDialog mDialog;

    public IdentityRequestProgressDialogCallback(Activity activity, int messageRes) {
        mDialog = ProgressDialog.show(activity, "", activity.getString(messageRes), true);
    }

    public abstract void handleResult(T result);

    public abstract void handleError(VolleyError error);

    @Override
    public void onResponse(T response) {
        dismiss();
        handleResult(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        dismiss();
        handleError(error);
    }

    public void dismiss() {
        try {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (RuntimeException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }
    }
}
