/*
 * Robolectric tests of the three sign-in screens (account picker, email entry and password), run
 * against the StandIn server. The account picker reads device-owner emails from ProfileProvider,
 * registered under the contacts authority, and Google accounts from the shadow AccountManager. The
 * email and password screens are driven by typing and clicking. Each outcome is read from
 * StateManager (a global user set, or only the user name kept), from alert text views, from
 * started intents, or from the server's mail outbox. The helpers wait with StandIn.idleUntil
 * because lookups complete asynchronously.
 */
package me.welretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import me.welretor.testing.StandIn;
import me.welretor.ui.WebViewActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {
    /**
     * Kept so that a test can stop the server to make a request fail, or read the mails it was
     * asked to send.
     */
    private StandInServer mServer;
    private Context mContext;
    /**
     * The controller of the last password screen started, kept so that a test can rotate that same
     * activity.
     */
    private ActivityController<SigninEnterPasswordActivity> mPasswordScreen;

    @Before
    public void setUp() {
        mServer = StandIn.server();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** The device owner's profile: its emails, one name; it gives no Google accounts. */
    public static class ProfileProvider extends ContentProvider {
        /**
         * The emails the next query returns; startAccountPicker sets them before it registers a
         * provider. Left empty, a query returns only the name row.
         */
        static String[] sEmails = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the caller's projection, and RowBuilder.add(column, value) skips any
            // column not in it.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String email : sEmails) {
                cursor.newRow().add(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).add(Email.ADDRESS, email);
            }
            // The name row always comes last; the picker shows it as the account name, as in the
            // first row's check below.
            cursor.newRow().add(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .add(StructuredName.GIVEN_NAME, "Pat").add(StructuredName.FAMILY_NAME, "Doe");
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; the other overrides are unused stubs.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Registers a fresh provider with the given emails, starts the picker and waits for at least
     * one account row; the returned table's context is the activity.
     */
    private TableLayout startAccountPicker(String... profileEmails) {
        ProfileProvider.sEmails = profileEmails;
        // Replaces what the contacts authority resolves to in Robolectric's content resolver.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ProfileProvider());
        SignInChooseAccountActivity activity = Robolectric.buildActivity(SignInChooseAccountActivity.class,
                new Intent(mContext, SignInChooseAccountActivity.class)).setup().get();
        TableLayout list = activity.findViewById(R.id.signin_accounts_list);
        StandIn.idleUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private static void idleUntilFinished(Activity activity) {
        StandIn.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Waits for the alert view to become visible, then requires its exact message, for example
     * incorrect_password after a wrong password.
     */
    private static void assertAlert(Activity activity, int viewId, int messageRes) {
        TextView alert = activity.findViewById(viewId);
        StandIn.idleUntil(() -> alert.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(messageRes), alert.getText().toString());
    }

    @Test
    public void accountPickerListsProfileAndGoogleAccountsAndSignsInTheChosenOne() {
        // One Google account plus one profile email gives three rows: the profile account, the
        // Google account, and a last row that opens email entry.
        shadowOf(AccountManager.get(mContext)).addAccount(new Account("finn@welretor.test", "com.google"));
        TableLayout list = startAccountPicker("ben@welretor.test");
        assertEquals(3, list.getChildCount());
        assertEquals("Pat Doe", ((TextView) list.getChildAt(0).findViewById(R.id.signin_account_name)).getText().toString());
        assertEquals("finn@welretor.test", ((TextView) list.getChildAt(1).findViewById(R.id.signin_account_email)).getText().toString());

        // Clicking the profile row signs in with its email and finishes with OK.
        list.getChildAt(0).performClick();
        idleUntilFinished((Activity) list.getContext());
        assertEquals("ben@welretor.test", StateManager.getGlobalUser(mContext).getUserName());
    }

    @Test
    public void accountPickerKeepsTheEmailOn1404And1202AndAlertsOnOtherCodes() {
        // These two addresses finish with OK but keep only the user name and no global user, the
        // state in which LauncherActivity opens the password screen.
        for (String email : new String[]{"ann@welretor.test", "cara@welretor.test"}) {
            TableLayout list = startAccountPicker(email);
            list.getChildAt(0).performClick();
            idleUntilFinished((Activity) list.getContext());
            assertEquals(email, StateManager.getUsername(mContext));
            assertNull(StateManager.getGlobalUser(mContext));
        }
        // An address the server refuses shows the no-access message on the picker.
        TableLayout list = startAccountPicker("finn@welretor.test");
        list.getChildAt(0).performClick();
        assertAlert((Activity) list.getContext(), R.id.signin_no_access_text, R.string.email_does_not_have_access);

        list = startAccountPicker("ben@welretor.test");
        // With the server stopped the lookup fails outright, which shows the generic error
        // instead.
        mServer.stop();
        list.getChildAt(0).performClick();
        assertAlert((Activity) list.getContext(), R.id.signin_no_access_text, R.string.generic_error_message);
    }

    @Test
    public void accountPickerOpensEmailEntryPrivacyPolicyAndSupportEmail() {
        // Started without startAccountPicker, so no emails are supplied, and the picker opens
        // email entry by itself; peek leaves the intent queued for the get that follows.
        SignInChooseAccountActivity noAccounts = Robolectric.buildActivity(SignInChooseAccountActivity.class).setup().get();
        StandIn.idleUntil(() -> shadowOf(noAccounts).peekNextStartedActivity() != null);
        assertEquals(SigninEnterEmailActivity.class.getName(),
                shadowOf(noAccounts).getNextStartedActivity().getComponent().getClassName());

        TableLayout list = startAccountPicker("ben@welretor.test");
        Activity activity = (Activity) list.getContext();
        // The last row opens entry of a typed address.
        list.getChildAt(list.getChildCount() - 1).performClick();
        assertEquals(SigninEnterEmailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.signin_privacy_policy).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), policy.getComponent().getClassName());
        // The privacy policy URL reaches WebViewActivity as the url extra.
        assertEquals(mContext.getString(R.string.privacy_policy_url), policy.getStringExtra("url"));
        activity.findViewById(R.id.signin_email_support).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The support mail uses ACTION_SENDTO with the support address first in EXTRA_EMAIL.
        assertEquals(mContext.getString(R.string.support_email_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    private SigninEnterEmailActivity startEmailEntry() {
        return Robolectric.buildActivity(SigninEnterEmailActivity.class,
                new Intent(mContext, SigninEnterEmailActivity.class)).setup().get();
    }

    @Test
    public void emailEntryContinuesOnlyWithAnAddressAndSignsIn() {
        SigninEnterEmailActivity activity = startEmailEntry();
        EditText email = activity.findViewById(R.id.signin_email);
        View next = activity.findViewById(R.id.signin_continue);
        // The continue button tracks the text and is enabled only for an accepted address; a bare
        // name leaves it disabled.
        email.setText("ben");
        assertFalse(next.isEnabled());
        email.setText("ben@welretor.test");
        assertTrue(next.isEnabled());
        next.performClick();
        idleUntilFinished(activity);
        assertEquals("ben@welretor.test", StateManager.getGlobalUser(mContext).getUserName());
    }

    @Test
    public void emailEntryKeepsTheEmailOn1404AndAlertsOnOtherCodesUntilTyping() {
        SigninEnterEmailActivity activity = startEmailEntry();
        ((EditText) activity.findViewById(R.id.signin_email)).setText("ann@welretor.test");
        activity.findViewById(R.id.signin_continue).performClick();
        idleUntilFinished(activity);
        assertEquals("ann@welretor.test", StateManager.getUsername(mContext));

        // A fresh screen for the error cases, so the finished activity above does not interfere.
        activity = startEmailEntry();
        EditText email = activity.findViewById(R.id.signin_email);
        email.setText("finn@welretor.test");
        activity.findViewById(R.id.signin_continue).performClick();
        assertAlert(activity, R.id.signin_no_access_text, R.string.email_does_not_have_access);
        // Typing hides the alert again, as INVISIBLE, which keeps its space in the layout.
        email.setText("cara@welretor.test");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.signin_no_access_text).getVisibility());
        activity.findViewById(R.id.signin_continue).performClick();
        assertAlert(activity, R.id.signin_no_access_text, R.string.generic_error_message);
    }

    /**
     * The user name is stored before setup because the screen reads it when created.
     * isIdentityService is set after setup, so it affects only the clicks that follow.
     */
    private SigninEnterPasswordActivity startPassword(String username, boolean identityService) {
        StateManager.keepUsername(mContext, username);
        mPasswordScreen = Robolectric.buildActivity(SigninEnterPasswordActivity.class,
                new Intent(mContext, SigninEnterPasswordActivity.class)).setup();
        SigninEnterPasswordActivity activity = mPasswordScreen.get();
        activity.isIdentityService = identityService;
        return activity;
    }

    private static void enterPassword(Activity activity, String password) {
        ((EditText) activity.findViewById(R.id.signin_password)).setText(password);
        activity.findViewById(R.id.signin_continue).performClick();
    }

    @Test
    public void passwordSignsInWithTheRightPasswordAndClearsAWrongOne() {
        SigninEnterPasswordActivity activity = startPassword("ann@welretor.test", false);
        enterPassword(activity, "wrong");
        assertAlert(activity, R.id.signin_incorrect_password, R.string.incorrect_password);
        // A wrong password also empties the field.
        assertEquals("", ((EditText) activity.findViewById(R.id.signin_password)).getText().toString());

        enterPassword(activity, "ann-pass-1");
        idleUntilFinished(activity);
        assertEquals("ann@welretor.test", StateManager.getGlobalUser(mContext).getUserName());
    }

    @Test
    public void identityServicePasswordErrorsShowTheirAlertsAlsoAfterRotation() {
        // Each case pairs an account and password with the alert at the same index in messages.
        String[][] cases = {{"ann@welretor.test", "wrong"}, {"dan@welretor.test", "dan-pass-1"}, {"eve@welretor.test", "eve-pass-1"}};
        int[] messages = {R.string.invalid_email_or_password, R.string.expired_identity, R.string.locked_identity};
        for (int i = 0; i < cases.length; i++) {
            SigninEnterPasswordActivity activity = startPassword(cases[i][0], true);
            enterPassword(activity, cases[i][1]);
            assertAlert(activity, R.id.signin_incorrect_password, messages[i]);
            Configuration landscape = new Configuration(activity.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // assertSame shows the activity handles the rotation without being recreated, and the
            // alert must still be showing afterwards.
            mPasswordScreen.configurationChange(landscape);
            assertSame(activity, mPasswordScreen.get());
            assertAlert(activity, R.id.signin_incorrect_password, messages[i]);
        }
    }

    /**
     * Opens forgot-password, confirms the dialog, then waits for a toast text different from the
     * last one, because a toast left by an earlier call would otherwise end the wait at once.
     */
    private String resetPassword(String username, boolean identityService) {
        SigninEnterPasswordActivity activity = startPassword(username, identityService);
        activity.findViewById(R.id.signin_forgot_password).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String before = ShadowToast.getTextOfLatestToast();
        StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(before));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void passwordResetAsksThenSendsTheMailOrSaysTheAccountIsUnknown() {
        // Both back ends must send exactly one mail for a known account and name the unknown
        // address in the toast.
        for (boolean identityService : new boolean[]{false, true}) {
            int sent = mServer.outbox().size();
            assertEquals(mContext.getString(R.string.password_reset_email_sent), resetPassword("ann@welretor.test", identityService));
            // The outbox grows by one per reset, and the new entry is addressed to the account.
            assertEquals(sent + 1, mServer.outbox().size());
            assertEquals("ann@welretor.test", mServer.outbox().get(sent).get("to").getAsString());
            assertEquals(mContext.getString(R.string.email_address_s_does_not_exist, "zed@welretor.test"),
                    resetPassword("zed@welretor.test", identityService));
        }
    }
}
