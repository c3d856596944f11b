/*
 * Sets or clears a bookmark on an item. It sends PUT or DELETE to the user's bookmark endpoint,
 * and only after that call returns does it write the bookmarked flag to the item's row. It then
 * starts AgendaAlarmService with CANCEL and then with CREATE, so the alarms are rebuilt after the
 * change.
 */
package me.welretor.job;

import android.content.ContentValues;
import android.content.Context;

import me.welretor.WelreTorApplication;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.services.ResponseException;
import me.welretor.db.tables.ItemTable;
import me.welretor.util.DDLog;

/**
 * Bookmarks a session for the user (or removes the bookmark) on the server, then in the item table;
 * the agenda alarms are then set again from the bookmarks.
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
            // true sends PUT and false sends DELETE; neither passes a body or a response type.
            provider.execute(mBookmark ? "PUT" : "DELETE",
                    provider.getServiceInfo().getApiBaseUrl() + "/users/me/bookmarks/" + mItemId, null, null);
            ContentValues values = new ContentValues();
            // Stored as 1 or 0.
            values.put("bookmarked", mBookmark ? 1 : 0);
            Context context = WelreTorApplication.getInstance();
            context.getContentResolver().update(ItemTable.buildItemUri(mItemId), values, null, null);
            // CANCEL is started before CREATE so the existing alarms are cleared before they are
            // set again.
            context.startService(AgendaAlarmService.createIntent(context, "CANCEL"));
            context.startService(AgendaAlarmService.createIntent(context, "CREATE"));
        } catch (ResponseException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        }
    }
}
