package me.welretor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import me.welretor.LauncherActivity;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.util.OldEventPlumber;

/**
 * Asks before signing out. Signing out clears the stored state, the user context and the event's
 * data, then starts the sign-in flow again in a new task.
 */
public class LogoutAlertDialog extends AlertDialog.Builder {

    public LogoutAlertDialog(final Activity activity) {
        super(activity);
        setMessage(R.string.signin_logout_question);
        setNegativeButton(R.string.cancel, null);
        setPositiveButton(R.string.signin_logout, (dialog, which) -> {
            StateManager.clearSharedPref(activity, false);
            StateManager.clearGlobalUser(activity);
            UserContextCacheImpl.getInstance().setUser(null);
            new OldEventPlumber(activity, () -> { }).clean();
            activity.startActivity(new Intent(activity, LauncherActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
        });
    }
}
