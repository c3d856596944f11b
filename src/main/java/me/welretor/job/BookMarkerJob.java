package me.welretor.job;

import android.content.ContentValues;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.services.ResponseException;
import me.welretor.db.tables.ItemTable;
import me.welretor.util.DDLog;

/**
 * Bookmarks a session for the user (or removes the bookmark) on the server, then in the item table.
 */
public class BookMarkerJob implements Runnable {
    private final String mItemId;
    private final boolean mBookmark;

    public BookMarkerJob(String itemId, boolean bookmark) {
        mItemId = itemId;
        mBookmark = bookmark;
    }

    @Override
    public void run() {
        try {
            JsonServiceProvider provider = JsonServiceProvider.getInstance();
            provider.execute(mBookmark ? "PUT" : "DELETE",
                    provider.getServiceInfo().getApiBaseUrl() + "/users/me/bookmarks/" + mItemId, null, null);
            ContentValues values = new ContentValues();
            values.put("bookmarked", mBookmark ? 1 : 0);
            WelreTorApplication.getInstance().getContentResolver().update(ItemTable.buildItemUri(mItemId), values, null, null);
        } catch (ResponseException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        }
    }
}
