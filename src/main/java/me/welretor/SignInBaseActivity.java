/*
 * Base for the sign-in screens. On creation it reads a resource flag that picks between two
 * authentication paths, and it makes sure a persistent install id exists. authenticate() sends the
 * request either to an IdentityAuthenticator, which gets this activity as its listener, or to a
 * ServerApi call. That call first reuses a stored GlobalUser whose user name matches the email and
 * reports through onAuthenticationSuccess/onAuthenticationError. The lifecycle hooks report
 * foreground and background changes to the metric session handler. Helpers build the alert
 * background transition and support-email intents that carry device and app version details.
 */
package me.welretor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;
import me.welretor.onboarding.IdentityAuthenticator;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public abstract class SignInBaseActivity extends ActionBarActivity implements IdentityAuthenticator.AuthenticatorListener {

    private MetricSessionHandler mMetricSessionHandler;
	private IdentityAuthenticator mIdentityAuthenticator;
	/**
	 * Sent with every V2 authentication request, so it must be set in onCreate before
	 * authenticate() is called.
	 */
	private String mInstallId;

	/**
	 * Fixed for the activity's lifetime once read in onCreate; true routes authenticate() to the
	 * identity service, false to authenticateV2.
	 */
	protected boolean isIdentityService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup and track metric session
        mMetricSessionHandler = MetricSessionHandler.getInstance(this);

		isIdentityService = getResources().getBoolean(R.bool.identity_service_authentication);

		// maintain a unique install id, created once and stored for later launches
		if (StringUtils.isEmpty(StateManager.getInstallId(this))) {
			mInstallId = UUID.randomUUID().toString();
			StateManager.keepInstallId(this, mInstallId);
		} else {
			mInstallId = StateManager.getInstallId(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Track metric session
        if (Utils.isApplicationBroughtToBackground()) {
            mMetricSessionHandler.onAppInBackGround();
        }
		if (mIdentityAuthenticator != null)
			mIdentityAuthenticator.clean();
	}

    @Override
    protected void onResume() {
        super.onResume();
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    /**
     * Callers may pass a null password; emailAddress must be non-blank for the identity path and
     * non-null for the V2 path.
     */
    protected void authenticate(String emailAddress, String password) {
		if (isIdentityService) {
			authenticateIdentity(emailAddress, password);
		} else {
			authenticateV2(emailAddress, password);
		}
	}

	private void authenticateIdentity(String emailAddress, String password) {
		if (StringUtils.isBlank(emailAddress)) {
			throw new IllegalArgumentException("Identity service login needs email to work");
		}
		// A new authenticator is created per call and kept in the field only so onStop can clean
		// it.
		mIdentityAuthenticator = new IdentityAuthenticator(this, this);

		// A null or blank password switches to email-only authentication, which is what the
		// account picker uses.
		if (StringUtils.isNotBlank(password)) {
			mIdentityAuthenticator.authenticateIdentity(emailAddress, password);
		} else {
			mIdentityAuthenticator.authenticateEmail(emailAddress);
		}
	}

	private void authenticateV2(final String emailAddress, final String password) {
		GlobalUser globalUser = StateManager.getGlobalUser(this);
		// The match uses exact, case-sensitive equals against the stored user name; on a match,
		// success is reported at once with no network call.
		if (globalUser != null && emailAddress.equals(globalUser.getUserName())) {
            StateManager.setGlobalUser(this, globalUser);
			onAuthenticationSuccess(globalUser);
		} else {
            // Stored preferences and the cached user are cleared before the request, so a failed
            // login leaves no earlier user behind.
            StateManager.clearSharedPref(this, false);
			StateManager.clearGlobalUser(this);

			ServerApi.authenticateV2(emailAddress, password, mInstallId, new NetworkRequestProgressDialogCallback<List<GlobalUser>>(this, R.string.login_logging_in) {
				@Override
				public void onResult(ApiResponse<List<GlobalUser>> ar) {
					// Only the first user in the list is used; a null or empty response triggers
					// neither success nor error.
					if (ar != null && ar.getValue() != null) {
						if (!ar.getValue().isEmpty()) {
							GlobalUser globalUser = ar.getValue().get(0);
							onGlobalUser(globalUser);
						}
					}
				}

				@Override
				public void onError(ResponseException e) {
					onAuthenticationError(emailAddress, e);
				}
			});
		}
	}

	private void onGlobalUser(GlobalUser globalUser) {
		StateManager.setGlobalUser(this, globalUser);
		onAuthenticationSuccess(globalUser);
	}

	/**
	 * Goes from transparent to the alert color; the caller sets it as a background and starts the
	 * transition.
	 */
	protected TransitionDrawable getAlertTransitionDrawable() {
		ColorDrawable startColor = new ColorDrawable(getResources().getColor(android.R.color.transparent));
		ColorDrawable endColor = new ColorDrawable(getResources().getColor(R.color.v3_alert_background_color));
		ColorDrawable[] color = {startColor, endColor};

		return new TransitionDrawable(color);
	}

	protected void sendSupportEmail() {
		Resources res = getResources();
		sendSupportEmailFromTemplate(res.getString(R.string.unable_to_login_template,
				res.getString(R.string.app_name),
				getDeviceInfo(),
				getVersionName(),
				getPackageName()));
	}

	protected void sendSupportEmail(String fromEmailAddress) {
		Resources res = getResources();
		sendSupportEmailFromTemplate(res.getString(R.string.unable_to_login_email_template,
				res.getString(R.string.app_name), 
				fromEmailAddress, 
				getDeviceInfo(), 
				getVersionName()));
	}

	/**
	 * Without an email app, startActivity throws ActivityNotFoundException, which is logged and
	 * shown as a toast instead.
	 */
	private void sendSupportEmailFromTemplate(String template) {
		Resources res = getResources();
		Intent i = UIUtils.newEmailIntent(res.getString(R.string.support_email_address),
				res.getString(R.string.app_name) + ": " + res.getString(R.string.unable_to_login),
				template, null);
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	private String getDeviceInfo() {
		return Build.MODEL + " (" + Build.PRODUCT + "), Android " + Build.VERSION.RELEASE;
	}

	/**
	 * Starts with the error string so that a failed package lookup still returns readable text.
	 */
	private String getVersionName() {
		String versionName = getResources().getString(R.string.error);
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
		}
		return versionName;
	}

	/**
	 * The username is stored separately as well as inside the saved GlobalUser.
	 */
	protected void saveGlobalUser(GlobalUser globalUser) {
		String username = globalUser.getUserName();
		StateManager.keepUsername(this, username);
		StateManager.setGlobalUser(this, globalUser);
	}
}
