package me.welretor.image;

import android.content.Context;
import android.util.Patterns;

import java.util.regex.Pattern;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;

public class Utils {
    public static final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;

    /**
     * True once no activity of the app is started, so the user has left it.
     */
    public static boolean isApplicationBroughtToBackground() {
        return WelreTorApplication.getInstance().getStartedActivityCount() == 0;
    }

    /**
     * Whether users sign in with a user name rather than an email address.
     */
    public static boolean isUsingUserName(Context context) {
        return context.getResources().getBoolean(R.bool.login_with_username);
    }

    public static boolean isCurrentUser(String userId, Context context) {
        return userId != null && userId.equals(StateManager.getUserId(context));
    }
}
