/*
 * Maps one row of the attendee_scan table through SquiDB: the static Property objects name the
 * columns, each setter writes one column with set() and returns the same instance, and each getter
 * reads it back with get(). AttendeeScanJob chains the setters to build a scan. It saves the scan
 * with SYNC_STATUS set to UNSYNCED and saves it again as SYNCED once the upload call returns.
 */
package me.welretor.db.spec;

import android.net.Uri;

import com.yahoo.squidb.data.TableModel;
import com.yahoo.squidb.sql.Property.IntegerProperty;
import com.yahoo.squidb.sql.Property.LongProperty;
import com.yahoo.squidb.sql.Property.StringProperty;
import com.yahoo.squidb.sql.Table;

import me.welretor.db.dao.DDContentProvider;

/**
 * A badge scanned in a session; syncStatus tells whether the server has it yet.
 */
public class AttendeeScan extends TableModel {
    /**
     * Value stored in SYNC_STATUS; a scan keeps it when its upload throws.
     */
    public static final int UNSYNCED = 0;
    public static final int SYNCED = 1;

    public static final Table TABLE = new Table("attendee_scan");
    /**
     * Appends the table name to the provider's base uri, so the uri and TABLE carry the same name.
     */
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("attendee_scan").build();

    public static final StringProperty SESSION_ID = new StringProperty("sessionId");
    public static final StringProperty EVENT_ID = new StringProperty("eventId");
    public static final StringProperty SCANNED_USER_ID = new StringProperty("scannedUserId");
    public static final StringProperty SCANNED_DATA = new StringProperty("scannedData");
    public static final StringProperty SYNC_ID = new StringProperty("syncId");
    /**
     * Timestamps are stored as longs; AttendeeScanJob writes the same creation value into both.
     */
    public static final LongProperty CREATED_AT = new LongProperty("createdAt");
    public static final LongProperty UPDATED_AT = new LongProperty("updatedAt");
    public static final IntegerProperty SYNC_STATUS = new IntegerProperty("syncStatus");

    public AttendeeScan setSessionId(String sessionId) {
        set(SESSION_ID, sessionId);
        return this;
    }

    public AttendeeScan setEventId(String eventId) {
        set(EVENT_ID, eventId);
        return this;
    }

    public String getSessionId() {
        return get(SESSION_ID);
    }

    public String getEventId() {
        return get(EVENT_ID);
    }

    public String getScannedData() {
        return get(SCANNED_DATA);
    }

    public String getSyncId() {
        return get(SYNC_ID);
    }

    public Long getCreatedAt() {
        return get(CREATED_AT);
    }

    public String getScannedUserId() {
        return get(SCANNED_USER_ID);
    }

    public AttendeeScan setScannedUserId(String scannedUserId) {
        set(SCANNED_USER_ID, scannedUserId);
        return this;
    }

    public AttendeeScan setScannedData(String scannedData) {
        set(SCANNED_DATA, scannedData);
        return this;
    }

    public AttendeeScan setSyncId(String syncId) {
        set(SYNC_ID, syncId);
        return this;
    }

    public AttendeeScan setCreatedAt(Long createdAt) {
        set(CREATED_AT, createdAt);
        return this;
    }

    public Long getUpdatedAt() {
        return get(UPDATED_AT);
    }

    public AttendeeScan setUpdatedAt(Long updatedAt) {
        set(UPDATED_AT, updatedAt);
        return this;
    }

    /**
     * The stored value is unboxed to int, so syncStatus must have been set on this model before it
     * is read.
     */
    public int getSyncStatus() {
        return get(SYNC_STATUS);
    }

    /**
     * AttendeeScanJob calls this after the first save and saves the same instance again, so only
     * the status column changes between the two saves.
     */
    public AttendeeScan setSyncStatus(int syncStatus) {
        set(SYNC_STATUS, syncStatus);
        return this;
    }
}
