/*
 * Account picker screen. On creation it builds the views and asks SigninAccountHelper for
 * accounts. With none, it hands off to the email entry screen; otherwise it adds one row per
 * account, followed by a "use another account" button. Tapping a row calls authenticate with a
 * null password. Success saves the user, copies the initial-login flag into
 * LoginFlowMetricsTracker and finishes with RESULT_OK. Errors either finish the same way or show
 * an alert whose kind is kept in mCurrentlyHasNoAccess, so setupUI can show it again after a
 * configuration change.
 */
package me.welretor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ResponseException;
import me.welretor.model.GlobalUser;
import me.welretor.ui.WebViewActivity;
import me.welretor.views.CircularPersonView;

public class SignInChooseAccountActivity extends SignInBaseActivity implements SigninAccountHelper.SigninAccountsListListener {

	/**
	 * Request code for the email entry screen; a RESULT_OK from it also finishes this screen with
	 * RESULT_OK.
	 */
	private final static int ENTER_EMAIL_ADDRESS_ACTIVITY = 0;
	/**
	 * NO_ACCESS and GENERIC_ERROR are the values of mCurrentlyHasNoAccess; its starting value of 0
	 * means no alert is shown.
	 */
	private final static int NO_ACCESS = 1;
    private final static int GENERIC_ERROR = 2;

	private Context mContext;
	private TransitionDrawable mAlertTransitionDrawable;
	private TableLayout mAccountsList;
	private List<SigninAccount> mAccounts;
	private int mCurrentlyHasNoAccess = 0;
	private TextView mNoAccessAlertTextView;
	private Button mUseAnotherAccount;
	/**
	 * Refreshed from the tracker in each onResume and written back to it on success or on the
	 * finishing error codes.
	 */
	private boolean mInitialLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_choose_account);
		mContext = this;
		mAccounts = new ArrayList<SigninAccount>();
		setupUI();
	}

	/**
	 * After the layout is inflated again, setupUI binds the new views; because mAccounts is
	 * already filled, the rows are rebuilt without a new fetch and any alert is shown again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.signin_choose_account);
		setupUI();
	}

	@Override
	public void onAccountsRetrieved(List<SigninAccount> accounts) {
		mAccounts = accounts;
		// A null or empty list starts email entry with NEW_TASK and CLEAR_TASK, and no rows are
		// added.
		if (mAccounts == null || mAccounts.isEmpty()) {
			Intent intent = new Intent(mContext, SigninEnterEmailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivityForResult(intent, ENTER_EMAIL_ADDRESS_ACTIVITY);

		} else {
			trackAccountListMetric();
			fillAccountListView();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancel, leaves the picker open.
		if (resultCode == RESULT_OK && requestCode == ENTER_EMAIL_ADDRESS_ACTIVITY) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
    public void onAuthenticationSuccess(GlobalUser globalUser) {
		saveGlobalUser(globalUser);

        LoginFlowMetricsTracker tracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
        tracker.setInitialLogin(mInitialLogin);
        tracker.save(getApplicationContext(), tracker);

        setResult(RESULT_OK);
        finish();
    }

	@Override
    public void onAuthenticationError(String emailAddress, ResponseException exception) {
		// Codes 1404 and 1202 end the screen like a success, but they store only the username and
		// no GlobalUser. Code 1405 shows the no-access alert, and every other code shows the
		// generic alert.
		if (exception.getErrorCode() == 1404 || exception.getErrorCode() == 1202) {

            LoginFlowMetricsTracker tracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
            tracker.setInitialLogin(mInitialLogin);
            tracker.save(getApplicationContext(), tracker);

            StateManager.keepUsername(this, emailAddress);
            setResult(RESULT_OK);
            finish();

        } else if (exception.getErrorCode() == 1405) {
			showNoAccessAlert();
		} else {
			showGenericAlert();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume so that the value reflects tracker changes made while another
        // screen was in front.
        mInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext()).getInitialLogin();
        trackAccountPickerMetric();
    }
    //Private methods

	private void setupUI() {
		mAlertTransitionDrawable = getAlertTransitionDrawable();

		// Inflated with no parent, because fillAccountListView adds it as the last row of the
		// table.
		mUseAnotherAccount = (Button) getLayoutInflater().inflate(R.layout.signin_use_another_account_button, null);
		TextView privacyPolicyTextView = (TextView) findViewById(R.id.signin_privacy_policy);
		mAccountsList = (TableLayout) findViewById(R.id.signin_accounts_list);
		TextView emailSupportTextView = (TextView) findViewById(R.id.signin_email_support);
		mNoAccessAlertTextView = (TextView) findViewById(R.id.signin_no_access_text);
		View noAccessContainer = findViewById(R.id.signin_no_access_container);

		privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		emailSupportTextView.setPaintFlags(emailSupportTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		mUseAnotherAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                MetricBuilder.create().setMetricType("action").setIdentifier("anotherAccountButton").addMetadata("View", "accountPicker").track();
				Intent intent = new Intent(mContext, SigninEnterEmailActivity.class);
				startActivityForResult(intent, ENTER_EMAIL_ADDRESS_ACTIVITY);
			}
		});

		privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                MetricBuilder.create().setMetricType("action").setIdentifier("privacyPolicy").addMetadata("View", "accountPicker").track();
				startActivity(WebViewActivity.createIntent(mContext, getResources().getString(R.string.privacy_policy_url)));
			}
		});

		emailSupportTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                MetricBuilder.create().setMetricType("action").setIdentifier("emailSupport").addMetadata("View", "accountPicker").track();
				sendSupportEmail();
			}
		});

		// Accounts that are already loaded are shown directly. Otherwise the helper is asked for
		// them and reports back through onAccountsRetrieved, with this activity as the listener.
		if(mAccounts != null && !mAccounts.isEmpty()) {
			onAccountsRetrieved(mAccounts);
		} else {
			SigninAccountHelper.getUserAccounts(this, this);
		}

		// setupUI creates a new drawable each time, so it has to be attached before a restored
		// alert below starts its transition.
		noAccessContainer.setBackgroundDrawable(mAlertTransitionDrawable);

		if (mCurrentlyHasNoAccess == NO_ACCESS) {
			showNoAccessAlert();
		} else if(mCurrentlyHasNoAccess == GENERIC_ERROR) {
            showGenericAlert();
        }
	}

	private void fillAccountListView() {
		TableLayout.LayoutParams accountListViewLayoutParams;

		// All account rows share one margin object; the "use another account" button is added even
		// when there are no accounts.
		if (mAccounts != null && !mAccounts.isEmpty()) {
			accountListViewLayoutParams = new TableLayout.LayoutParams();
			accountListViewLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.v3_center_margin), 0, getResources().getDimensionPixelSize(R.dimen.v3_center_margin), getResources().getDimensionPixelSize(R.dimen.v3_list_bottom_margin));

			for(final SigninAccount account: mAccounts) {
				mAccountsList.addView(getAccountView(account, mAccounts.indexOf(account)), accountListViewLayoutParams);
			}
		}

		TableLayout.LayoutParams useAnotherAccountParams = new TableLayout.LayoutParams();
		useAnotherAccountParams.setMargins(getResources().getDimensionPixelSize(R.dimen.v3_center_button_margin), 0, getResources().getDimensionPixelSize(R.dimen.v3_center_button_margin), 0);

		mAccountsList.addView(mUseAnotherAccount, useAnotherAccountParams);
	}

	private View getAccountView(final SigninAccount account, final int index) {
		View accountView = getLayoutInflater().inflate(R.layout.signin_account_item, null);
		CircularPersonView picture = (CircularPersonView) accountView.findViewById(R.id.signin_account_picture);
		TextView name = (TextView) accountView.findViewById(R.id.signin_account_name);
		TextView email = (TextView) accountView.findViewById(R.id.signin_account_email);

		// With no first or last name, the email is shown in the name line and the email line is
		// hidden. If the email is also null, both lines keep their layout defaults. The picture is
		// filled in only when a name exists.
		if (account.getFirstName() == null && account.getLastName() == null) {
			if(account.getEmail() != null) {
				name.setText(account.getEmail());
				email.setVisibility(View.GONE);
			}
		} else {
			String firstName = "";
			String lastName = "";

			if(account.getFirstName() != null){
				// The trailing space separates the names, so a row with only a first name shows
				// that name followed by a space.
				firstName = account.getFirstName() + " ";
			}
			if (account.getLastName() != null){
				lastName = account.getLastName();
			}
			if(account.getEmail() != null){
				email.setText(account.getEmail());
			}
			if(account.getProfilePictureUri() != null){
				// With no picture URI, an empty string is passed together with the name.
				picture.setGenericData(account.getProfilePictureUri().toString(), firstName + lastName);
			} else{
				picture.setGenericData("", firstName + lastName);
			}
			picture.shouldHandleClicks(false);
			name.setText(firstName + lastName);
		}
		accountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String emailAddress = account.getEmail();
				// An account without an email has nothing to sign in with, so the address is asked
				// for, as with "use another account".
				if (emailAddress == null) {
					startActivityForResult(new Intent(mContext, SigninEnterEmailActivity.class), ENTER_EMAIL_ADDRESS_ACTIVITY);
					return;
				}
				// The null password selects email-only authentication on the identity path; on the
				// V2 path it is passed on as null.
				authenticate(emailAddress, null);
			}
		});

		return accountView;
	}

	private void showGenericAlert() {
		mCurrentlyHasNoAccess = GENERIC_ERROR;
		showAlert(R.string.generic_error_message);
	}

	private void showNoAccessAlert() {
		mCurrentlyHasNoAccess = NO_ACCESS;
		showAlert(R.string.email_does_not_have_access);
	}

	/**
	 * Fades the text in and moves the background from transparent to the alert color over the
	 * resource duration; the new message replaces any earlier one.
	 */
	private void showAlert(int messageResId) {
		mNoAccessAlertTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		mAlertTransitionDrawable.startTransition(getResources().getInteger(R.integer.v3_animation_duration));
		mNoAccessAlertTextView.setText(messageResId);
		mNoAccessAlertTextView.setVisibility(View.VISIBLE);
	}

    private void trackAccountPickerMetric(){
        // Track the AccountPicker activity

        boolean isInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mContext).getInitialLogin();

        // First start login checkpoint
        MetricBuilder.create().setMetricType("checkpoint").setIdentifier("loginFlowStart")
                .addMetadata("InitialLogin", isInitialLogin)
                .addMetadata("InitialView", "accountPicker").track();
    }

    private void trackAccountSelectionMetric(String emailAddress, int index) {
        // Track the selection of an existing account from an AccountPicker

        // Mark the EnterEmailActivity as not called
        LoginFlowMetricsTracker metricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
        metricsTracker.setEnterEmailActivityCalled(false);
        LoginFlowMetricsTracker.saveLoginFlowMetricsTracker(getApplicationContext(), metricsTracker);

        MetricBuilder.create().setMetricType("view").setIdentifier("accountPicker");

        // when the user picks an account, we track said action
        MetricBuilder.create().setMetricType("action").setIdentifier("accountSelectButton")
                .addMetadata("View", "accountPicker")
                .addMetadata("Index", index)
                .addMetadata("Count", (mAccounts!= null) ? mAccounts.size() : 0)
                .addMetadata("EmailAddress", emailAddress).track();
    }

    /**
     * Sends each account's email, nulls included, with the picker view metric; it is only called
     * when mAccounts is non-empty.
     */
    private void trackAccountListMetric() {
        List<String> emailAddressList = new ArrayList<>();

        for(final SigninAccount account: mAccounts) {
            emailAddressList.add(account.getEmail());
        }

        MetricBuilder.create().setMetricType("view").setIdentifier("accountPicker")
                .addMetadata("EmailAddressList", emailAddressList).track();
    }
}
