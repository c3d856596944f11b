/*
 * Fetches the current event's config from the API as background work and stores its JSON text
 * through CloudConfigFileManager. The outcome reaches the listener through a ChannelReceiver
 * callback. shouldDownloadConfig compares the stored config's event id with the current event's
 * id, so a download is needed after switching events.
 */
package me.welretor.util;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonObject;

import me.welretor.EventConfigManager;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.model.Admin;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.channels.ChannelReceiver;

/**
 * Downloads the current event's config (the event and its settings) for CloudConfigFileManager.
 */
public class ConfigAndAssetsDownloader {

    /** Called on the main thread. */
    public interface ConfigAndAssetsDownloadListener {
        void onConfigDownloadSuccess();

        void onConfigDownloadError();
    }

    /** True unless the stored config is the current event's. */
    public static boolean shouldDownloadConfig(Context context) {
        Admin stored = CloudConfigFileManager.getEventConfig(context);
        String eventId = EventConfigManager.getInstance(context).getEventConfig().getId();
        // Example: a stored id "a" with current id "b" gives true. No stored config, or a stored
        // config without an id, also gives true.
        return stored == null || stored.getId() == null || !stored.getId().equals(eventId);
    }

    public static void downloadConfig(final Context context, final ConfigAndAssetsDownloadListener listener) {
        // Read once before the background work starts, so the request uses the event that is
        // current at call time.
        final String eventId = EventConfigManager.getInstance(context).getEventConfig().getId();
        ChannelReceiver receiver = new ChannelReceiver();
        receiver.setCallback(new SyncStatusUpdaterFragment.OnFinishedCallback() {
            @Override
            public void onSuccess(Bundle resultData) {
                listener.onConfigDownloadSuccess();
            }

            @Override
            public void onRunning() {
            }

            @Override
            public void onError(Bundle resultData) {
                listener.onConfigDownloadError();
            }
        });
        JsonServiceProvider.runInBackground(receiver.getReceiver(), () -> {
            JsonServiceProvider provider = JsonServiceProvider.getInstance();
            // Sends GET to the API base URL followed by /applications/, the event id and /config,
            // and parses the reply as a JSON object.
            JsonObject config = provider.execute("GET", provider.getServiceInfo().getApiBaseUrl() + "/applications/" + eventId + "/config",
                    null, JsonObject.class);
            CloudConfigFileManager.saveConfig(context, config.toString());
        });
    }
}
