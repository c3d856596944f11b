/*
 * Keeps the app's state that survives restarts in one private preferences file: strings as they
 * are, objects as JSON through the shared GSON instance. Every getter reads and parses the stored
 * value again on each call, so it sees the latest write. getPrefs is package-visible, so
 * ChannelStateManager keeps its room keys in this same file, and clearSharedPref wipes them too.
 */
package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.model.Admin;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.GlobalUser;
import me.welretor.model.User;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The app's state that survives restarts, kept in one preferences file; objects are stored as JSON.
 */
public class StateManager {
    private static final String PREFS_NAME = "welretor_state";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_GLOBAL_USER = "global_user";
    private static final String KEY_PASSWORD_TOKEN = "password_token";
    private static final String KEY_CURRENT_EVENT = "current_event";
    private static final String KEY_USER_SETTINGS = "user_settings";
    private static final String KEY_USER = "user";

    /**
     * Android returns the same SharedPreferences instance for the same name within a process, so
     * every caller shares one in-memory copy.
     */
    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Wipes the state; the install id always stays, and with keepUser the user name and the
     * global user stay as well.
     */
    public static void clearSharedPref(Context context, boolean keepUser) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // getAll gives a snapshot of the keys and removals are only queued on the editor, so
        // iterating and removing don't interfere. Every key not named below goes, including the
        // password token, current event, push registration id and room keys.
        for (String key : prefs.getAll().keySet()) {
            // With keepUser false only install_id survives; with true, username and global_user
            // survive as well.
            boolean kept = KEY_INSTALL_ID.equals(key)
                    || (keepUser && (KEY_USERNAME.equals(key) || KEY_GLOBAL_USER.equals(key)));
            if (!kept) {
                editor.remove(key);
            }
        }
        // One apply commits all the removals together.
        editor.apply();
    }

    public static String getInstallId(Context context) {
        return getPrefs(context).getString(KEY_INSTALL_ID, null);
    }

    public static void keepInstallId(Context context, String installId) {
        putString(context, KEY_INSTALL_ID, installId);
    }

    public static GlobalUser getGlobalUser(Context context) {
        return read(context, KEY_GLOBAL_USER, GlobalUser.class);
    }

    public static void setGlobalUser(Context context, GlobalUser globalUser) {
        write(context, KEY_GLOBAL_USER, globalUser);
    }

    public static void clearGlobalUser(Context context) {
        getPrefs(context).edit().remove(KEY_GLOBAL_USER).apply();
    }

    public static void keepUsername(Context context, String username) {
        putString(context, KEY_USERNAME, username);
    }

    public static String getUsername(Context context) {
        return getPrefs(context).getString(KEY_USERNAME, null);
    }

    public static String getUserName(Context context) {
        return getUsername(context);
    }

    /**
     * A guest has reached the app without signing in to an account.
     */
    public static boolean isGuestMode(Context context) {
        // True whenever no global user is stored, including after clearGlobalUser or a wipe
        // without keepUser.
        return getGlobalUser(context) == null;
    }

    public static void setCurrentEvent(Context context, Admin event) {
        write(context, KEY_CURRENT_EVENT, event);
    }

    public static Admin getCurrentEvent(Context context) {
        return read(context, KEY_CURRENT_EVENT, Admin.class);
    }

    public static void keepPasswordToken(Context context, String token) {
        putString(context, KEY_PASSWORD_TOKEN, token);
    }

    public static String getPasswordToken(Context context) {
        return getPrefs(context).getString(KEY_PASSWORD_TOKEN, null);
    }

    public static void keepUserSettings(Context context, CurrentUserSettings settings) {
        write(context, KEY_USER_SETTINGS, settings);
    }

    public static String getPushRegistrationId(Context context) {
        // The key name comes from SignInEventPickerActivity, but the value lives in this file, so
        // clearSharedPref removes it.
        return getPrefs(context).getString(SignInEventPickerActivity.PROPERTY_REG_ID, null);
    }

    public static void setPushRegistrationId(Context context, String registrationId) {
        putString(context, SignInEventPickerActivity.PROPERTY_REG_ID, registrationId);
    }

    /**
     * The user linked to the current event.
     */
    public static User getUser(Context context) {
        return read(context, KEY_USER, User.class);
    }

    public static void setUser(Context context, User user) {
        write(context, KEY_USER, user);
    }

    public static String getUserId(Context context) {
        User user = getUser(context);
        // Null when no user is stored.
        return user == null ? null : user.getUserId();
    }

    /**
     * The event's brand colour ("#rrggbb") from its config, or null.
     */
    public static String getPrimaryColor(Context context) {
        String color = CloudConfigFileManager.getSetting(context, CloudConfigSetting.PRIMARY_COLOR);
        // Blank and missing settings both map to null, so callers need only a null check.
        return StringUtils.isBlank(color) ? null : color;
    }

    private static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    private static void write(Context context, String key, Object value) {
        // A null value is stored as the JSON text null, which read turns back into null.
        putString(context, key, JsonServiceProvider.GSON.toJson(value));
    }

    private static <T> T read(Context context, String key, Class<T> type) {
        // With no stored string, Gson is handed null and returns null, so every getter built on
        // this returns null for an absent key.
        return JsonServiceProvider.GSON.fromJson(getPrefs(context).getString(key, null), type);
    }
}
