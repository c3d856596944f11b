/*
 * Stores the config JSON text as cloud_config.json in the app's files directory and reads it back
 * with Gson on each lookup. Every getter therefore parses the file again and sees the latest save.
 * A missing or unreadable file makes the getters return null, or false for isSettingEnabled.
 */
package me.welretor.util;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.model.Admin;

/**
 * Keeps the current event's config in a file: {"version", "event": Admin, "settings": {name: value}}.
 */
public class CloudConfigFileManager {
    private static final String FILE_NAME = "cloud_config.json";

    public static void saveConfig(Context context, String json) throws IOException {
        try (FileOutputStream out = new FileOutputStream(getFile(context))) {
            // FileOutputStream without append replaces any earlier config. The text is written as
            // UTF-8, matching how readConfig reads it.
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void deleteConfig(Context context) {
        getFile(context).delete();
    }

    /**
     * The setting's value, or null when no config or no such setting is stored.
     */
    public static String getSetting(Context context, CloudConfigSetting setting) {
        JsonObject config = readConfig(context);
        JsonElement settings = config == null ? null : config.get("settings");
        // The key is setting.name(). A "settings" value that is not a JSON object counts as having
        // no settings.
        JsonElement value = settings == null || !settings.isJsonObject() ? null : settings.getAsJsonObject().get(setting.name());
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public static boolean isSettingEnabled(Context context, CloudConfigSetting setting) {
        // Only a stored "true", in any letter case, enables a setting; a missing setting or a
        // missing config gives false.
        return "true".equalsIgnoreCase(getSetting(context, setting));
    }

    /**
     * The event the stored config belongs to, or null when no config is stored.
     */
    public static Admin getEventConfig(Context context) {
        JsonObject config = readConfig(context);
        return config == null ? null : JsonServiceProvider.GSON.fromJson(config.get("event"), Admin.class);
    }

    private static JsonObject readConfig(Context context) {
        File file = getFile(context);
        if (!file.exists()) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // Read errors are logged and turned into null, so callers treat them like a missing
            // file.
            return JsonServiceProvider.GSON.fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            return null;
        }
    }

    private static File getFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }
}
