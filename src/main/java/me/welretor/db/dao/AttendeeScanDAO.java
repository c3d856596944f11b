/*
 * Reads and writes the attendee scans held in the shared Squid database. Reads build a Query and
 * turn every row of its cursor into an AttendeeScan. save persists one local scan, and
 * saveServerScans stores a server batch as synced in one transaction. After each write, observers
 * of the scan uri are notified. The database is injected from the application graph when the DAO
 * is built.
 */
package me.welretor.db.dao;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.sql.Query;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.spec.AttendeeScan;

/**
 * Data access for the attendee scans; every change is followed by a notification on the scan uri.
 */
public class AttendeeScanDAO extends BaseDao {

    @Inject
    DDSquidDatabase mDDSquidDatabase;

    /**
     * Injection happens here, so mDDSquidDatabase is set before any method runs; the application
     * graph must already exist when a DAO is created.
     */
    public AttendeeScanDAO() {
        WelreTorApplication.getInstance().inject(this);
    }

    /**
     * The scans of a session in an event, newest first.
     */
    public List<AttendeeScan> getAllAttendeesBySession(String sessionId, String eventId) {
        // Both ids are matched without regard to case; distinct rows are sorted by their last
        // update time, newest first.
        Query query = Query.selectDistinct().from(AttendeeScan.TABLE)
                .where(AttendeeScan.SESSION_ID.eqCaseInsensitive(sessionId).and(AttendeeScan.EVENT_ID.eqCaseInsensitive(eventId)))
                .orderBy(AttendeeScan.UPDATED_AT.desc());
        return read(query);
    }

    /**
     * The scans the server does not have yet.
     */
    public List<AttendeeScan> getUnsyncedScans() {
        return read(Query.selectDistinct().from(AttendeeScan.TABLE).where(AttendeeScan.SYNC_STATUS.eq(AttendeeScan.UNSYNCED)));
    }

    private List<AttendeeScan> read(Query query) {
        SquidCursor<AttendeeScan> cursor = mDDSquidDatabase.query(AttendeeScan.class, query);
        List<AttendeeScan> scans = new ArrayList<>();
        try {
            // Each row is read into a new AttendeeScan object; an empty result gives an empty
            // list, never null.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                AttendeeScan scan = new AttendeeScan();
                scan.readPropertiesFromCursor(cursor);
                scans.add(scan);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        return scans;
    }

    /**
     * Inserts the scan or updates its row.
     */
    public boolean save(Context context, AttendeeScan scan) {
        // Squid's persist inserts a model that has no row id and updates one that has; the
        // notification is sent whether or not it succeeded.
        boolean persisted = mDDSquidDatabase.persist(scan);
        context.getContentResolver().notifyChange(AttendeeScan.CONTENT_URI, null);
        return persisted;
    }

    /**
     * Stores the server's scans as synced; a scan replaces the local one with its sync id.
     */
    public void saveServerScans(List<JsonObject> scans) {
        // One transaction for the whole list: a missing required field makes get return null and
        // throws, which rolls back every scan and skips the notification.
        mDDSquidDatabase.beginTransaction();
        try {
            for (JsonObject json : scans) {
                // Only scannedUserId may be absent or JSON null; every other field must be
                // present.
                JsonElement userId = json.get("scannedUserId");
                // A new model has no row id, so this always inserts; the syncId uniqueness then
                // replaces any local row that has the same syncId.
                mDDSquidDatabase.persist(new AttendeeScan()
                        .setSyncId(json.get("syncId").getAsString())
                        .setSessionId(json.get("sessionId").getAsString())
                        .setEventId(json.get("eventId").getAsString())
                        .setScannedUserId(userId == null || userId.isJsonNull() ? null : userId.getAsString())
                        .setScannedData(json.get("scannedData").getAsString())
                        .setCreatedAt(json.get("createdAt").getAsLong())
                        .setUpdatedAt(json.get("updatedAt").getAsLong())
                        .setSyncStatus(AttendeeScan.SYNCED));
            }
            mDDSquidDatabase.setTransactionSuccessful();
        } finally {
            mDDSquidDatabase.endTransaction();
        }
        WelreTorApplication.getInstance().getContentResolver().notifyChange(AttendeeScan.CONTENT_URI, null);
    }

    @Override
    public String type() {
        return "AttendeeScan";
    }
}
