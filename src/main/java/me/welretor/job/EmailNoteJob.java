/*
 * Posts the given HTML, as the body field, to the user's notes email endpoint. The server does the
 * sending, and a ResponseException is only logged.
 */
package me.welretor.job;

import com.google.gson.JsonObject;

import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.services.ResponseException;
import me.welretor.util.DDLog;

/**
 * Asks the server to email the user's session notes, given as HTML.
 */
public class EmailNoteJob implements Runnable {
    private final String mUserId;
    private final String mHtmlBody;

    public EmailNoteJob(String userId, String htmlBody) {
        mUserId = userId;
        mHtmlBody = htmlBody;
    }

    @Override
    public void run() {
        JsonObject request = new JsonObject();
        request.addProperty("body", mHtmlBody);
        try {
            JsonServiceProvider provider = JsonServiceProvider.getInstance();
            // The user id is placed in the path as given; the reply is not read.
            provider.execute("POST", provider.getServiceInfo().getApiBaseUrl() + "/users/" + mUserId + "/notes/email",
                    request, null);
        } catch (ResponseException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        }
    }
}
