/*
 * Screen of the sign-in flow where the user types an email address or user name. setupUI builds
 * the layout and wires its listeners, and it runs again on each configuration change, carrying
 * typed text and any shown alert through fields. The Continue button and the keyboard's Done
 * action both call authenticate from the base class. Results come back through
 * onAuthenticationSuccess or onAuthenticationError, which both write the login-flow flags to
 * LoginFlowMetricsTracker before finishing or showing an alert. toggleContinueButton sets
 * Continue's state from isContinueEnabled whenever the text changes or the privacy checkbox is
 * clicked.
 */
package me.welretor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;
import me.welretor.ui.WebViewActivity;

public class SigninEnterEmailActivity extends SignInBaseActivity {

    /**
     * Null until the first setupUI, so a non-null value tells setupUI it is rebuilding and has
     * text to carry over.
     */
    private EditText        mEmailEditText;
    private TextView        mNoAccessAlertTextView;
    private Button          mContinue;
    private CheckBox        mPrivacyPolicyCheckbox;
    /**
     * Refers to this activity; it is set in onCreate before setupUI because the listeners and the
     * metric tracking use it.
     */
    private Context         mContext;

    /**
     * Background of the alert container, created anew by each setupUI; showAlert runs its
     * transition forward and hideAlert reverses it.
     */
    private TransitionDrawable  mAlertTransitionDrawable;
    /**
     * Cleared only by hideAlert, which runs when text is typed while the alert is visible.
     */
    private boolean             mCurrentlyHasNoAccess           = false;
    private int                 mAlertMessageResourceId;
    /**
     * Makes the enterEmailTextField action fire once per activity instance, on the first text
     * change, including the change caused by restoring text in setupUI.
     */
    private boolean             mIsTextEnterActionTracked = false;
    /**
     * This flag and the next hold the tracker values read in onResume and are written back on each
     * authentication result.
     */
    private boolean             mInitialLogin = false;
    private boolean             mIsEmailActivityCalled = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before setupUI, whose listeners use mContext.
        mContext = this;
        setupUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole layout; setupUI keeps the typed text and replays a shown alert.
        setupUI();
    }

    @Override
    public void onAuthenticationSuccess(GlobalUser globalUser) {
        // The user is saved before the flags are recorded and RESULT_OK is returned to the caller.
        saveGlobalUser(globalUser);

        LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker
                .getLoginFlowMetricsTracker(getApplicationContext());
        loginFlowMetricsTracker.setInitialLogin(mInitialLogin);
        loginFlowMetricsTracker.setEnterEmailActivityCalled(mIsEmailActivityCalled);
        loginFlowMetricsTracker.save(getApplicationContext(), loginFlowMetricsTracker);

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onAuthenticationError(String emailAddress, ResponseException exception) {
        LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker
                .getLoginFlowMetricsTracker(getApplicationContext());
        loginFlowMetricsTracker.setInitialLogin(mInitialLogin);
        loginFlowMetricsTracker.setEnterEmailActivityCalled(mIsEmailActivityCalled);
        loginFlowMetricsTracker.save(getApplicationContext(), loginFlowMetricsTracker);

        // Code 1404 stores the address via StateManager.keepUsername and finishes with RESULT_OK,
        // the same result as success; code 1405 shows the no-access alert; any other code shows
        // the generic alert.
        if (exception.getErrorCode() == 1404) {
            StateManager.keepUsername(this, emailAddress);
            setResult(Activity.RESULT_OK);
            finish();
        } else if (exception.getErrorCode() == 1405) {
            showNoAccessAlert();
        } else if (exception.getErrorCode() == 1405) {
            showNoAccessAlert();
        } else {
            showGenericAlert();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mInitialLogin is read before trackEnterEmailActivityMetric, and mIsEmailActivityCalled
        // after it, once that method has set and saved the flag as true.
        mInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext()).getInitialLogin();
        trackEnterEmailActivityMetric();
        mIsEmailActivityCalled = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext())
        .getEnterEmailActivityCalled();
    }
    private void setupUI() {
        // A new drawable on each call; it must be set as the container background further down
        // before showAlert can animate it.
        mAlertTransitionDrawable = getAlertTransitionDrawable();

        // save email text
        String emailText = null;
        // On the first call nothing is saved; on a rebuild the old view's text is taken before
        // setContentView replaces the views.
        if (mEmailEditText != null) {
            emailText = mEmailEditText.getText().toString();
        }

        setContentView(R.layout.signin_enter_email);
        mEmailEditText = (EditText) findViewById(R.id.signin_email);
        mContinue = (Button) findViewById(R.id.signin_continue);
        TextView emailSupportTextView = (TextView) findViewById(R.id.signin_email_support);
        mNoAccessAlertTextView = (TextView) findViewById(R.id.signin_no_access_text);
        View noAccessContainer = findViewById(R.id.signin_no_access_container);
        mPrivacyPolicyCheckbox = (CheckBox) findViewById(R.id.signin_privacy_policy_checkbox);

        //Set text depending on type of login
        final TextView enterEmailTextView = (TextView) findViewById(R.id.enter_emailTextView);
        // User-name mode swaps the heading and the field hint.
        if (Utils.isUsingUserName(this)) {
            enterEmailTextView.setText(getResources().getString(R.string.enter_username));
            mEmailEditText.setHint(getResources().getString(R.string.username));
        }

        final TextView privacyPolicyTextView;
        // A resource flag chooses between the checkbox row and a plain link; either way
        // privacyPolicyTextView opens the privacy page.
        if (privacyPolicyCheckboxEnabled()) {
            findViewById(R.id.privacy_policy_checkbox_layout).setVisibility(View.VISIBLE);
            privacyPolicyTextView = (TextView) findViewById(R.id.signin_privacy_policy_checkbox_text);
        } else {
            findViewById(R.id.signin_privacy_policy).setVisibility(View.VISIBLE);
            privacyPolicyTextView = (TextView) findViewById(R.id.signin_privacy_policy);
        }

        emailSupportTextView.setPaintFlags(emailSupportTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Button submissions are tagged Type "default", keyboard ones "keyboard"; this path does
        // not check isContinueEnabled again and relies on the button's enabled state.
        mContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                String emailAddress = mEmailEditText.getText().toString();
                MetricBuilder.create().setMetricType("action").setIdentifier("submitEmailButton")
                .addMetadata("View", "enterEmail").addMetadata("EmailAddress", emailAddress)
                .addMetadata("Type", "default").track();
                authenticate(emailAddress, null);

            }
        });

        privacyPolicyTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricBuilder.create().setMetricType("action").setIdentifier("privacyPolicy")
                .addMetadata("View", "enterEmail").track();
                startActivity(WebViewActivity.createIntent(mContext, getResources().getString(R.string.privacy_policy_url)));
            }
        });

        emailSupportTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricBuilder.create().setMetricType("action").setIdentifier("emailSupport")
                .addMetadata("View", "enterEmail").track();
                sendSupportEmail(mEmailEditText.getText().toString());
            }
        });

        // Added before the text is restored, so restoring fires onTextChanged and refreshes the
        // Continue state.
        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                toggleContinueButton();

                if (!mIsTextEnterActionTracked) {
                    MetricBuilder.create().setMetricType("action")
                    .setIdentifier("enterEmailTextField")
                    .addMetadata("View", "enterEmail")
                    .addMetadata("EmailAddress", mEmailEditText.getText().toString()).track();
                    mIsTextEnterActionTracked = true;
                }
                // The alert is hidden only once the field has text and the alert is visible;
                // emptying the field leaves it shown.
                if ((s.length() > 0) && (mNoAccessAlertTextView.getVisibility() == View.VISIBLE)) {
                    hideAlert();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String emailAddress = mEmailEditText.getText().toString();
                // Done submits only when the checkbox rule and isContinueEnabled both pass;
                // returning false lets the default editor action handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!privacyPolicyCheckboxEnabled() || (privacyPolicyCheckboxEnabled() && mPrivacyPolicyCheckbox.isChecked())) {
                        if (isContinueEnabled(emailAddress)) {
                            MetricBuilder.create().setMetricType("action").setIdentifier("submitEmailButton")
                            .addMetadata("View", "enterEmail").addMetadata("EmailAddress", emailAddress)
                            .addMetadata("Type", "keyboard").track();
                            authenticate(emailAddress, null);
                        }
                    }
                }
                return false;
            }
        });

        // restore email text
        if (emailText != null) {
            mEmailEditText.setText(emailText);
        }

        // restore keyboard focus
        mEmailEditText.requestFocus();

        // initialize alert transition drawable
        noAccessContainer.setBackgroundDrawable(mAlertTransitionDrawable);

        // show alert if one was being shown previously
        if (mCurrentlyHasNoAccess) {
            // Replays the alert after a rebuild with the message it showed.
            showAlert(mAlertMessageResourceId);
        }

        // The checkbox feeds isContinueEnabled, so each click recomputes the Continue state.
        mPrivacyPolicyCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleContinueButton();
            }
        });
    }

    private void showGenericAlert() {
        showAlert(R.string.generic_error_message);
    }

    private void showNoAccessAlert() {
        // User-name sign-in names the user name in the message, email sign-in the email address.
        if (Utils.isUsingUserName(this)) {
            showAlert(R.string.username_does_not_have_access);
        } else {
            showAlert(R.string.email_does_not_have_access);
        }
    }

    /**
     * Every alert, generic errors included, sets mCurrentlyHasNoAccess and keeps its message,
     * which setupUI reads to show the alert again.
     */
    private void showAlert(int messageResourceId) {
        mCurrentlyHasNoAccess = true;
        mAlertMessageResourceId = messageResourceId;
        mNoAccessAlertTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        // Runs over the shared animation duration; hideAlert reverses the transition over the same
        // length.
        mAlertTransitionDrawable.startTransition(getResources().getInteger(R.integer.v3_animation_duration));
        mNoAccessAlertTextView.setText(messageResourceId);
        mNoAccessAlertTextView.setVisibility(View.VISIBLE);
    }

    private void hideAlert() {
        // Clearing the flag stops a later rebuild from replaying the alert; INVISIBLE keeps the
        // view's space in the layout.
        mCurrentlyHasNoAccess = false;
        mNoAccessAlertTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        mAlertTransitionDrawable.reverseTransition(getResources().getInteger(R.integer.v3_animation_duration));
        mNoAccessAlertTextView.setVisibility(View.INVISIBLE);
    }

    private boolean shouldValidateEmailAddress() {
        // Validation applies only in email mode and only when the resource flag is set.
        return getResources().getBoolean(R.bool.validate_email_addresses) && !Utils.isUsingUserName(this);
    }

    private void toggleContinueButton() {
        String email = mEmailEditText.getText().toString();
        // Keeps the call harmless if it runs while the button is not yet assigned.
        if (mContinue != null) {
            mContinue.setEnabled(isContinueEnabled(email));
        }
    }

    private boolean isContinueEnabled(String email) {
        // With validation on, "bob" fails the EMAIL_ADDRESS pattern and Continue stays off; with
        // validation off or in user-name mode any non-empty text passes, and "" never does.
        final boolean isEmailValid  = (email.length() > 0 && (Utils.EMAIL_ADDRESS.matcher(email).matches() || !shouldValidateEmailAddress()));
        final boolean checkboxRequired = privacyPolicyCheckboxEnabled();
        // When the checkbox is not required this is false but is ignored by the return expression.
        final boolean checkboxChecked   = checkboxRequired && mPrivacyPolicyCheckbox.isChecked();

        return isEmailValid && (!checkboxRequired || checkboxChecked);
    }

    private boolean privacyPolicyCheckboxEnabled() {
        return getResources().getBoolean(R.bool.privacy_policy_checkbox_enabled);
    }

    /**
     * Runs on every onResume, so each resume sends the view metric and the loginFlowStart
     * checkpoint again.
     */
    private void trackEnterEmailActivityMetric() {
        LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker
                .getLoginFlowMetricsTracker(mContext);
        loginFlowMetricsTracker.setEnterEmailActivityCalled(true);
        LoginFlowMetricsTracker.saveLoginFlowMetricsTracker(mContext, loginFlowMetricsTracker);

        // InitialLogin is read back from the tracker after the save above and sent with the
        // checkpoint.
        boolean isInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mContext).getInitialLogin();
        MetricBuilder.create().setMetricType("view").setIdentifier("enterEmail").track();
        MetricBuilder.create().setMetricType("checkpoint")
        .setIdentifier("loginFlowStart").addMetadata("InitialLogin", isInitialLogin)
        .addMetadata("InitialView", "enterEmail").track();

    }

}
