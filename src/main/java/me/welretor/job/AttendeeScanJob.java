/*
 * Records one badge scan. run first saves the scan locally as unsynced, then posts its fields as
 * JSON to the session's scans endpoint. If that call returns, it saves the same model again as
 * synced. Because the local save comes first, a scan survives a failed upload and stays unsynced.
 * The constructor only captures the values, and all work happens in run.
 */
package me.welretor.job;

import android.content.Context;

import com.google.gson.JsonObject;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.services.ResponseException;
import me.welretor.db.dao.AttendeeScanDAO;
import me.welretor.db.spec.AttendeeScan;
import me.welretor.util.DDLog;

/**
 * Stores a scan as unsynced, uploads it and marks it synced; a failed upload leaves it unsynced.
 */
public class AttendeeScanJob implements Runnable {
    private final String mSessionId;
    private final String mIdentifier;
    private final String mScannedData;
    private final String mEventId;
    private final String mSyncId;
    /**
     * Written as both createdAt and updatedAt of the stored row, and sent as createdAt.
     */
    private final long mCreatedAt;

    public AttendeeScanJob(String sessionId, String identifier, String scannedData, String eventId, String syncId, long createdAt) {
        mSessionId = sessionId;
        mIdentifier = identifier;
        mScannedData = scannedData;
        mEventId = eventId;
        mSyncId = syncId;
        mCreatedAt = createdAt;
    }

    @Override
    public void run() {
        Context context = WelreTorApplication.getInstance();
        AttendeeScanDAO attendeeScanDAO = new AttendeeScanDAO();
        AttendeeScan scan = new AttendeeScan().setSessionId(mSessionId).setEventId(mEventId).setScannedUserId(mIdentifier)
                .setScannedData(mScannedData).setSyncId(mSyncId).setCreatedAt(mCreatedAt).setUpdatedAt(mCreatedAt)
                .setSyncStatus(AttendeeScan.UNSYNCED);
        // Saved before the request, so the scan is kept even if the upload fails.
        attendeeScanDAO.save(context, scan);

        JsonObject request = new JsonObject();
        request.addProperty("eventId", mEventId);
        request.addProperty("identifier", mIdentifier);
        request.addProperty("scannedData", mScannedData);
        request.addProperty("syncId", mSyncId);
        request.addProperty("createdAt", mCreatedAt);
        try {
            JsonServiceProvider provider = JsonServiceProvider.getInstance();
            provider.execute("POST", provider.getServiceInfo().getApiBaseUrl() + "/sessions/" + mSessionId + "/scans",
                    request, null);
            // Reached only when execute returns without throwing; the second save writes the same
            // model with SYNCED.
            attendeeScanDAO.save(context, scan.setSyncStatus(AttendeeScan.SYNCED));
        } catch (ResponseException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        }
    }
}
