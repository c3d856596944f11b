/*
 * Shows the password step of sign-in for a stored username, sends the typed password for
 * authentication, and turns failures into an inline alert under the field. setupUI builds the
 * layout and its listeners on create and again on each configuration change, carrying the typed
 * text, the username and any showing alert across the rebuild. The success and error callbacks
 * write the initial-login and password-screen flags back to the shared login-flow tracker. On
 * success the activity returns RESULT_OK and finishes; on failure it shows an alert chosen by
 * error code. The forgot-password link opens an SSO page when one is configured, otherwise a
 * dialog that requests a reset email through one of two server calls.
 */
package me.welretor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.Locale;

import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.network.auth.IdentityRequestProgressDialogCallback;
import me.welretor.api.network.auth.ResetPasswordISResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;
import me.welretor.ui.WebViewActivity;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class SigninEnterPasswordActivity extends SignInBaseActivity {

        public static final int HTTP_STATUS_BAD_REQUEST = 400;

        /**
         * Set by showAlert for any alert, not only a wrong password, and cleared by hideAlert;
         * setupUI checks it to show the alert again after the layout is rebuilt.
         */
        private boolean mCurrentlyIncorrectPassword;
        /** The message of the alert showing, which setupUI shows again. */
        private int mAlertMessageResource;

        private TextView mForgotPasswordTextView;
        private TextView mEmailSupportTextView;
        private TextView mIncorrectPasswordTextView;
        private EditText mPasswordEditText;
        private Button mContinue;
        private View mIncorrectPasswordContainer;
        /**
         * Background of the alert container, fetched again on each setupUI call; showAlert runs
         * its transition forward and hideAlert reverses it.
         */
        private TransitionDrawable mAlertTransitionDrawable;

        /**
         * Loaded from StateManager only while null, so a configuration change keeps the same
         * value.
         */
        private String mUsername;
        /**
         * A field rather than a local, so the first-keystroke metric fires once per activity
         * instance even though setupUI attaches a new watcher each time.
         */
        private boolean mIsTextEnterActionTracked = false;
        /**
         * Copies of tracker flags read in onResume and written back to the tracker when
         * authentication succeeds or fails.
         */
        private boolean mInitialLogin = false;
        private boolean mIsPasswordActivityCalled = false;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setupUI();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // The layout is rebuilt here instead of the activity being recreated; setupUI carries
            // the typed text and the alert state across the rebuild.
            setupUI();
        }

        @Override
        public void onAuthenticationSuccess(GlobalUser globalUser) {
            saveGlobalUser(globalUser);

            // Writes back the flags read in onResume, so the stored login flow matches this
            // screen's values before the result is returned.
            LoginFlowMetricsTracker tracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
            tracker.setInitialLogin(mInitialLogin);
            tracker.setEnterPasswordActivityCalled(mIsPasswordActivityCalled);
            tracker.save(getApplicationContext(), tracker);

            // RESULT_OK tells the launching activity that sign-in finished; finish then returns
            // control to it.
            setResult(RESULT_OK);

            finish();
        }

        @Override
        public void onAuthenticationError(String emailAddress, ResponseException exception) {
            LoginFlowMetricsTracker tracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
            tracker.setInitialLogin(mInitialLogin);
            tracker.setEnterPasswordActivityCalled(mIsPasswordActivityCalled);
            tracker.save(getApplicationContext(), tracker);

            UIUtils.hideKeyboard(this);

            // Identity Service errors are mapped by code in showISAuthenticateError; for other
            // services only code 1401 means a wrong password, and any other code gets the generic
            // message.
            if (isIdentityService) {
                showISAuthenticateError(exception.getErrorCode());
            } else
            if (exception.getErrorCode() == 1401)
                showIncorrectPasswordAlert();
            else
                showGenericAlert();
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Read before trackEnterPasswordActivityMetric runs; the password-screen flag is read
            // after it, so it sees the value that method has just set to true and saved.
            mInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext()).getInitialLogin();
            trackEnterPasswordActivityMetric();

            mIsPasswordActivityCalled = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext()).getEnterPasswordActivityCalled();
        }

        private void setupUI() {
            mAlertTransitionDrawable = getAlertTransitionDrawable();

            // The text is saved before setContentView replaces the views and is set back at the
            // end, after the watcher is attached; it stays null on the first call, when no field
            // exists yet.
            String passwordText = null;
            if (mPasswordEditText != null) {
                passwordText = mPasswordEditText.getText().toString();
            }

            setContentView(R.layout.signin_enter_password);

            if (mUsername == null) {
                mUsername = StateManager.getUsername(this);
            }

            mForgotPasswordTextView = (TextView) findViewById(R.id.signin_forgot_password);
            mEmailSupportTextView = (TextView) findViewById(R.id.signin_email_support);
            mIncorrectPasswordTextView = (TextView) findViewById(R.id.signin_incorrect_password);
            mPasswordEditText = (EditText) findViewById(R.id.signin_password);
            mContinue = (Button) findViewById(R.id.signin_continue);
            mIncorrectPasswordContainer = findViewById(R.id.signin_reset_password_container);

            mForgotPasswordTextView.setText(String.format(Locale.getDefault(), getString(R.string.reset_password_for_email), mUsername));
            mIncorrectPasswordContainer.setBackgroundDrawable(mAlertTransitionDrawable);

            //必要なら再度アラートを表示する
            if (mCurrentlyIncorrectPassword) {
                // The field that showAlert clears here is the freshly inflated one; the saved text
                // is put back into it further down.
                showAlert(mAlertMessageResource);
            }

            mForgotPasswordTextView.setPaintFlags(mForgotPasswordTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mEmailSupportTextView.setPaintFlags(mEmailSupportTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            mContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackContinueButton("default");
                    String password = mPasswordEditText.getText().toString();
                    authenticate(mUsername, password);
                }
            });

            mPasswordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!mIsTextEnterActionTracked) {
                        MetricBuilder.create()
                                .setMetricType("action")
                                .setIdentifier("enterPasswordTextField")
                                .addMetadata("View", "enterPassword")
                                .track();
                        mIsTextEnterActionTracked = true;
                    }
                    if (mContinue != null) {
                        // Continue is enabled only while the field holds text: 0 characters
                        // disables it, 1 enables it.
                        mContinue.setEnabled(s.length() > 0);
                    }
                    // Typing the first character after an alert fades the alert out; clearing the
                    // field never hides it.
                    if (s.length() > 0 && mIncorrectPasswordTextView.getVisibility() == View.VISIBLE) {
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

            mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The metric is sent for every editor action, but only IME_ACTION_DONE
                    // submits; returning false leaves the event unconsumed, so default handling
                    // still runs.
                    trackContinueButton("keyboard");
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String password = mPasswordEditText.getText().toString();
                        authenticate(mUsername, password);
                    }
                    return false;
                }
            });

            mForgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier("resetPasswordButton")
                            .addMetadata("View", "enterPassword")
                            .track();
                    String ssoUrl = getString(R.string.sso_reset_password_url);
                    // isNotBlank treats an empty or whitespace-only URL as absent, so that case
                    // falls through to the dialog.
                    if (StringUtils.isNotBlank(ssoUrl)) {
                        // SSO用のリセットURLがある場合はWebView画面を起動し、パスワードをリセットさせる
                        Intent intent = WebViewActivity.createIntent(SigninEnterPasswordActivity.this, ssoUrl);
                        startActivity(intent);
                    } else {
                        /* 上記以外の場合はアラート表示でパスワードをリセットさせる */
                        showResetPasswordAlert();
                    }
                }
            });

            mEmailSupportTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackSendSupportEmail();
                    sendSupportEmail(mUsername);
                }
            });

            // Setting the text fires the watcher above, which sets the Continue state to match the
            // kept text.
            if (passwordText != null) {
                mPasswordEditText.setText(passwordText);
            }

            mPasswordEditText.requestFocus();
        }

        private void showResetPasswordAlert() {
            // The title repeats the reset text shown on the link; only the positive button sends a
            // request, after its metric.
            AlertDialog.Builder forgotPasswordAlert = new AlertDialog.Builder(this)
                    .setTitle(String.format(Locale.getDefault(), getString(R.string.reset_password_for_email), mUsername))
                    .setMessage(R.string.a_new_password_will_be_sent_to_your_email_)
                    .setPositiveButton(R.string.login_reset_password, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MetricBuilder.create()
                                    .setMetricType("action")
                                    .setIdentifier("submitResetPasswordButton")
                                    .addMetadata("View", "enterPassword")
                                    .track();
                            resetPassword();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MetricBuilder.create()
                                    .setMetricType("action")
                                    .setIdentifier("cancelResetPasswordButton")
                                    .addMetadata("View", "enterPassword")
                                    .track();
                        }
                    });
            forgotPasswordAlert.show();
        }

        /**
         * Identity Service を利用している場合とそれ以外とで resetPassword のロジックを変える
         */
        private void resetPassword() {
            if (isIdentityService) {
                resetPasswordIS();
            } else {
                resetPasswordV2();
            }
        }

        private void resetPasswordIS() {
            // The callback takes the activity and a progress message resource; success shows a
            // long toast, and any error shows the not-exist message for mUsername.
            ServerApi.resetPasswordIdentity(mUsername, new IdentityRequestProgressDialogCallback<ResetPasswordISResponse>(SigninEnterPasswordActivity.this, R.string.sending_reset_password_email_) {
                @Override
                public void handleResult(ResetPasswordISResponse result) {
                    Toast.makeText(SigninEnterPasswordActivity.this, getString(R.string.password_reset_email_sent), Toast.LENGTH_LONG).show();
                }

                @Override
                public void handleError(VolleyError error) {
                    Toast.makeText(SigninEnterPasswordActivity.this, getResetPasswordBadEmailAddressMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        private void resetPasswordV2() {
            // The success message resource goes to the callback's constructor, so onResult adds
            // nothing; onError shows a toast only for code 1106, and other codes show nothing
            // here.
            ServerApi.resetPasswordV2(mUsername, new NetworkRequestProgressDialogCallback<Boolean>(SigninEnterPasswordActivity.this, R.string.sending_reset_password_email_, R.string.password_reset_email_sent) {
                @Override
                public void onResult(ApiResponse<Boolean> value) {
                    // Do nothing
                }

                @Override
                public void onError(ResponseException ex) {
                    if (ex.getErrorCode() == 1106) {
                        Toast.makeText(SigninEnterPasswordActivity.this, getResetPasswordBadEmailAddressMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        private String getResetPasswordBadEmailAddressMessage() {
            // The wording depends on Utils.isUsingUserName: the username-missing text when
            // usernames are used, the email-missing text otherwise. Both format mUsername into the
            // message.
            return Utils.isUsingUserName(this) ? getString(R.string.username_does_not_exist, mUsername) : getString(R.string.email_address_s_does_not_exist, mUsername);
        }

        private void showGenericAlert() {
            showAlert(R.string.generic_error_message);
        }

        private void showIncorrectPasswordAlert() {
            showAlert(R.string.incorrect_password);
        }

        private void showISAuthenticateError(int errorCode){
            // Example: 2501 shows expired_identity, while any code outside 2500 to 2502 shows the
            // generic message.
            switch (errorCode){
                case 2500:
                    showAlert(R.string.invalid_email_or_password);
                    break;
                case 2501:
                    showAlert(R.string.expired_identity);
                    break;
                case 2502:
                    showAlert(R.string.locked_identity);
                    break;
                default:
                    showAlert(R.string.generic_error_message);
                    break;
            }
        }

        private void showAlert(int messageResource) {
            // The state is recorded first so setupUI can replay the alert. The text is cleared
            // before the message is shown, and because the field is then empty, the watcher does
            // not hide the alert again.
            mCurrentlyIncorrectPassword = true;
            mAlertMessageResource = messageResource;
            mPasswordEditText.setText("");
            mIncorrectPasswordTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            // The duration comes from an integer resource that hideAlert also uses, so the forward
            // and reverse transitions take the same time.
            mAlertTransitionDrawable.startTransition(getResources().getInteger(R.integer.v3_animation_duration));
            mIncorrectPasswordTextView.setText(messageResource);
            mIncorrectPasswordTextView.setVisibility(View.VISIBLE);
        }

        private void hideAlert() {
            mCurrentlyIncorrectPassword = false;
            mIncorrectPasswordTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            mAlertTransitionDrawable.reverseTransition(getResources().getInteger(R.integer.v3_animation_duration));
            // INVISIBLE keeps the view's space, so the layout does not shift.
            // mAlertMessageResource keeps its last value, but setupUI reads it only while the flag
            // is true.
            mIncorrectPasswordTextView.setVisibility(View.INVISIBLE);
        }

        /**
         * buttonType separates the two ways of submitting: "default" from the Continue button and
         * "keyboard" from an editor action.
         */
        private void trackContinueButton(String buttonType) {
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("submitPasswordButton")
                    .addMetadata("View", "enterPassword")
                    .addMetadata("Type", buttonType)
                    .track();
        }

        private void trackSendSupportEmail() {
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("emailSupport")
                    .addMetadata("View", "enterPassword")
                    .track();
        }

        /**
         * Runs on each onResume. It sends a view metric, marks the password screen as reached in
         * the saved tracker, then sends a checkpoint built from the tracker's other flags.
         */
        private void trackEnterPasswordActivityMetric() {
            MetricBuilder.create()
                    .setMetricType("view")
                    .setIdentifier("enterPassword")
                    .track();

            Context context = getApplicationContext();
            LoginFlowMetricsTracker loginFlow = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(context);
            loginFlow.setEnterPasswordActivityCalled(true);
            LoginFlowMetricsTracker.saveLoginFlowMetricsTracker(context, loginFlow);

            boolean isEnterEmailActivityCalled = loginFlow.getEnterEmailActivityCalled();
            boolean isInitialLogin = loginFlow.getInitialLogin();

            // The identifier depends on the tracker: "enterEmailLoginSuccess" if the email screen
            // ran, otherwise "accountPickerLoginSuccess".
            MetricBuilder metricBuilder = MetricBuilder.create()
                    .setMetricType("checkpoint")
                    .setIdentifier(isEnterEmailActivityCalled ? "enterEmailLoginSuccess" : "accountPickerLoginSuccess")
                    .addMetadata("InitialLogin", isInitialLogin)
                    .addMetadata("EmailAddress", mUsername);

            // EventRegType is added only for an initial login; otherwise the checkpoint carries
            // just the two metadata fields above.
            if (isInitialLogin) {
                metricBuilder.addMetadata("EventRegType", "closed");
            }

            metricBuilder.track();
        }
    }
