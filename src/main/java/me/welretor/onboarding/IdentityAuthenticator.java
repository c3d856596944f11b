/*
 * Both public entry points go through authenticate, which builds a progress-dialog callback and
 * starts the request through ServerApi. It keeps the request and the callback so that clean can
 * cancel and dismiss them. Results reach the listener only while it is set, so after clean a late
 * response is dropped. An email-only attempt is the same call with a null password.
 */
package me.welretor.onboarding;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.auth.IdentityRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.model.GlobalUser;

/**
 * Signs in against the identity service and reports to the listener; failures carry the service's
 * codes (2500 invalid email or password, 2501 expired, 2502 locked; 1404, 1202, 1405 for an
 * email-only attempt).
 */
public class IdentityAuthenticator {
    private final Activity mActivity;
    /**
     * Not final because clean clears it; both callbacks check it for null before using it.
     */
    private AuthenticatorListener mListener;
    private IdentityRequestProgressDialogCallback<GlobalUser> mCallback;
    private Request<GlobalUser> mRequest;

    public interface AuthenticatorListener {
        void onAuthenticationSuccess(GlobalUser globalUser);

        void onAuthenticationError(String emailAddress, ResponseException e);
    }

    public IdentityAuthenticator(Activity activity, AuthenticatorListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void authenticateIdentity(String email, String password) {
        authenticate(email, password);
    }

    public void authenticateEmail(String email) {
        authenticate(email, null);
    }

    /** Cancels the request, drops the listener and dismisses the dialog. */
    public void clean() {
        if (mRequest != null) {
            mRequest.cancel();
        }
        mListener = null;
        if (mCallback != null) {
            mCallback.dismiss();
        }
    }

    /**
     * Each call replaces mCallback and mRequest without touching the earlier ones, so clean acts
     * only on the latest attempt.
     */
    private void authenticate(final String email, String password) {
        mCallback = new IdentityRequestProgressDialogCallback<GlobalUser>(mActivity, R.string.login_logging_in) {
            @Override
            public void handleResult(GlobalUser result) {
                if (mListener != null) {
                    mListener.onAuthenticationSuccess(result);
                }
            }

            @Override
            public void handleError(VolleyError error) {
                if (mListener != null) {
                    // The email captured for this attempt is passed back with the error, after the
                    // Volley error has been converted to a ResponseException.
                    mListener.onAuthenticationError(email, NetworkRequestCallBack.toResponseException(error));
                }
            }
        };
        mRequest = ServerApi.authenticateIdentity(email, password, mCallback);
    }
}
