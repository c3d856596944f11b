/*
 * Holds four sign-in flags in memory, loaded from and written back to a preferences file of its
 * own. StateManager.clearSharedPref only wipes its own file, so these flags survive it. A caller
 * loads a tracker, changes flags through setters, then saves it; nothing reaches storage until a
 * save runs.
 */
package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which sign-in screens were reached, kept apart from StateManager's state so that clearing it
 * before a login keeps them.
 */
public class LoginFlowMetricsTracker {
    private static final String PREFS_NAME = "login_flow_metrics";

    private boolean initialLogin;
    private boolean enterEmailActivityCalled;
    private boolean enterPasswordActivityCalled;
    private boolean ssoLoginSuccess;

    public static LoginFlowMetricsTracker getLoginFlowMetricsTracker(Context context) {
        // Each flag missing from the file reads as false, so a first run yields a tracker with all
        // four off.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        LoginFlowMetricsTracker tracker = new LoginFlowMetricsTracker();
        tracker.initialLogin = prefs.getBoolean("initialLogin", false);
        tracker.enterEmailActivityCalled = prefs.getBoolean("enterEmailActivityCalled", false);
        tracker.enterPasswordActivityCalled = prefs.getBoolean("enterPasswordActivityCalled", false);
        tracker.ssoLoginSuccess = prefs.getBoolean("ssoLoginSuccess", false);
        return tracker;
    }

    public static void saveLoginFlowMetricsTracker(Context context, LoginFlowMetricsTracker tracker) {
        // Every flag is written from this object's values, so saving a tracker loaded earlier
        // overwrites flags saved since then. apply updates memory at once and writes to disk
        // asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("initialLogin", tracker.initialLogin)
                .putBoolean("enterEmailActivityCalled", tracker.enterEmailActivityCalled)
                .putBoolean("enterPasswordActivityCalled", tracker.enterPasswordActivityCalled)
                .putBoolean("ssoLoginSuccess", tracker.ssoLoginSuccess)
                .apply();
    }

    public static void save(Context context, LoginFlowMetricsTracker tracker) {
        saveLoginFlowMetricsTracker(context, tracker);
    }

    public boolean getInitialLogin() {
        return initialLogin;
    }

    public void setInitialLogin(boolean initialLogin) {
        this.initialLogin = initialLogin;
    }

    public boolean getEnterEmailActivityCalled() {
        return enterEmailActivityCalled;
    }

    public void setEnterEmailActivityCalled(boolean enterEmailActivityCalled) {
        this.enterEmailActivityCalled = enterEmailActivityCalled;
    }

    public boolean getEnterPasswordActivityCalled() {
        return enterPasswordActivityCalled;
    }

    public void setEnterPasswordActivityCalled(boolean enterPasswordActivityCalled) {
        this.enterPasswordActivityCalled = enterPasswordActivityCalled;
    }

    public boolean getSSOLoginSuccess() {
        return ssoLoginSuccess;
    }
}
