/*
 * Checks the password sign-in request and the identity authenticator against the server, asserting
 * either the returned user or the error code each failure reports. Both paths report through
 * callbacks that fill the shared mUser and mError references. The helpers clear those references
 * before each request and then idle until one of them is set. A plain Activity is built first
 * because the progress-dialog callback and the authenticator both take one.
 */
package me.welretor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.welretor.R;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.model.GlobalUser;
import me.welretor.onboarding.IdentityAuthenticator;
import me.welretor.testing.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInRequestTest {
    private Activity mActivity;
    /**
     * Hold the outcome of the latest request; both go back to null on each reset.
     */
    private final AtomicReference<GlobalUser> mUser = new AtomicReference<>();
    private final AtomicReference<ResponseException> mError = new AtomicReference<>();

    @Before
    public void setUp() {
        StandIn.server();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void passwordSignInReturnsTheServersUserOrItsErrorCode() {
        assertEquals("ann@welretor.test", signInV2("ann@welretor.test", "ann-pass-1").getUserName());
        // Reads the user left by the previous call; the next helper call resets it, so this check
        // must stay directly after that call.
        assertNotNull(mUser.get().getToken());
        assertEquals(1401, signInV2Error("ann@welretor.test", "wrong"));
        assertEquals(1404, signInV2Error("ann@welretor.test", null));
        assertEquals(1405, signInV2Error("finn@welretor.test", "finn-pass-1"));
    }

    @Test
    public void identitySignInReportsTheServiceCodes() {
        assertEquals(2501, identityError("dan@welretor.test", "dan-pass-1"));
        assertEquals(2502, identityError("eve@welretor.test", "eve-pass-1"));
        assertEquals(2500, identityError("ann@welretor.test", "wrong"));
        assertEquals(1202, identityError("cara@welretor.test", null));
    }

    private GlobalUser signInV2(String email, String password) {
        reset();
        ServerApi.authenticateV2(email, password, "install-1", new NetworkRequestProgressDialogCallback<List<GlobalUser>>(mActivity, R.string.login_logging_in) {
            @Override
            public void onResult(ApiResponse<List<GlobalUser>> response) {
                // Keeps only the first user of the returned list, which is also what the helper
                // returns to its caller.
                mUser.set(response.getValue().get(0));
            }

            @Override
            public void onError(ResponseException e) {
                mError.set(e);
            }
        });
        // Both references were cleared by reset, so the wait ends only on this request's own
        // success or error.
        StandIn.idleUntil(() -> mUser.get() != null || mError.get() != null);
        return mUser.get();
    }

    private int signInV2Error(String email, String password) {
        signInV2(email, password);
        // Expects the request to fail; if it succeeded instead, mError stays null and this call
        // throws a NullPointerException that fails the test.
        return mError.get().getErrorCode();
    }

    private int identityError(String email, String password) {
        reset();
        IdentityAuthenticator authenticator = new IdentityAuthenticator(mActivity, new IdentityAuthenticator.AuthenticatorListener() {
            @Override
            public void onAuthenticationSuccess(GlobalUser globalUser) {
                mUser.set(globalUser);
            }

            @Override
            public void onAuthenticationError(String emailAddress, ResponseException e) {
                mError.set(e);
            }
        });
        // A null password selects the email-only step instead of the email-and-password one.
        if (password == null) {
            authenticator.authenticateEmail(email);
        } else {
            authenticator.authenticateIdentity(email, password);
        }
        StandIn.idleUntil(() -> mUser.get() != null || mError.get() != null);
        return mError.get().getErrorCode();
    }

    private void reset() {
        mUser.set(null);
        mError.set(null);
    }
}
