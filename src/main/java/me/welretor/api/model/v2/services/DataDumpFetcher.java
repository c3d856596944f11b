/*
 * Fetches one JSON dump for the current event on the background executor and writes it to local
 * storage in a fixed order: rooms, then products per key, then staff mappings as one batch, then
 * items, then showups. The callback is wrapped by a ChannelReceiver, so it gets the running,
 * finished or error codes that runInBackground sends. A failure in the download or in any write
 * stops the remaining writes and is reported as an error.
 */
package me.welretor.api.model.v2.services;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.dao.RoomDAO;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.model.ProductExhib;
import me.welretor.model.UserExhibitorMapping;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.channels.ChannelReceiver;

/**
 * Downloads the current event's data dump and caches each part in the local tables: rooms,
 * products per exhibitor, exhibitor staff, items (marking the user's bookmarked ones) and showups.
 */
public class DataDumpFetcher {

    public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        final Context context = WelreTorApplication.getInstance();
        // The event id is read on the calling thread before the task starts, so the dump belongs
        // to the event that was current at call time.
        final String eventId = EventConfigManager.getInstance(context).getEventConfig().getId();
        ChannelReceiver receiver = new ChannelReceiver();
        receiver.setCallback(callback);
        JsonServiceProvider.runInBackground(receiver.getReceiver(), () -> {
            JsonServiceProvider provider = JsonServiceProvider.getInstance();
            Dump dump = provider.execute("GET", provider.getServiceInfo().getApiBaseUrl() + "/applications/" + eventId + "/dump",
                    null, Dump.class);
            cache(context, dump.data);
        });
    }

    private static void cache(Context context, Data data) throws Exception {
        new RoomDAO().cacheAll(context, data.rooms);
        for (Map.Entry<String, List<ProductExhib>> products : data.products.entrySet()) {
            new ProductDao(products.getKey()).cacheAll(context, products.getValue());
        }
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (UserExhibitorMapping mapping : data.mappings) {
            batch.addAll(mapping.getContentProviderOperation());
        }
        // All mapping operations are collected first and then applied in a single applyBatch call
        // against the provider authority.
        context.getContentResolver().applyBatch(context.getString(R.string.provider_authority), batch);

        // Each item row keeps a few columns for querying plus the whole AgendaDTO as JSON in data;
        // start_date holds epoch milliseconds or null.
        ContentValues[] items = new ContentValues[data.items.size()];
        for (int i = 0; i < items.length; i++) {
            AgendaDTO.Item item = data.items.get(i).getItem();
            items[i] = new ContentValues();
            items[i].put("item_id", item.getId());
            items[i].put("type", item.getType());
            items[i].put("name", item.getName());
            items[i].put("start_date", item.getStartDate() == null ? null : item.getStartDate().getTime());
            // bookmarked is 1 when the item id appears in the dump's Bookmark array, else 0; for
            // example, bookmarks ["a"] marks item "a" only.
            items[i].put("bookmarked", data.bookmarks.contains(item.getId()) ? 1 : 0);
            items[i].put("data", JsonServiceProvider.GSON.toJson(data.items.get(i)));
        }
        context.getContentResolver().bulkInsert(ItemTable.CONTENT_URI, items);

        ContentValues[] showups = new ContentValues[data.showups.size()];
        for (int i = 0; i < showups.length; i++) {
            showups[i] = new ContentValues();
            showups[i].put("item_id", data.showups.get(i).itemId);
            showups[i].put("user_id", data.showups.get(i).userId);
        }
        context.getContentResolver().bulkInsert(ShowupTable.CONTENT_URI, showups);
    }

    private static class Dump {
        Data data;
    }

    /**
     * The field initializers give empty collections, so when a section's key is absent from the
     * JSON, that section caches nothing instead of failing.
     */
    private static class Data {
        @SerializedName("Room")
        List<Room> rooms = new ArrayList<>();
        @SerializedName("Product")
        Map<String, List<ProductExhib>> products = new HashMap<>();
        @SerializedName("UserExhibitorMapping")
        List<UserExhibitorMapping> mappings = new ArrayList<>();
        @SerializedName("Item")
        List<AgendaDTO> items = new ArrayList<>();
        @SerializedName("Showup")
        List<ShowupRow> showups = new ArrayList<>();
        @SerializedName("Bookmark")
        List<String> bookmarks = new ArrayList<>();
    }

    private static class ShowupRow {
        String itemId;
        String userId;
    }
}
