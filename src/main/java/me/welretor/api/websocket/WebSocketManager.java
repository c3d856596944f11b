/*
 * Keeps one chat socket for the whole process and writes each event it pushes into the local
 * database. getInstance builds the manager from the first uri it receives. connect opens a client
 * whose url carries the stored token. Each text frame goes to store: message events are applied
 * through the content provider in one batch together with their room's count update, and room
 * events are cached through RoomDAO. A frame that cannot be parsed or stored is logged and
 * dropped.
 */
package me.welretor.api.websocket;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.gson.JsonObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.db.dao.RoomDAO;
import me.welretor.util.DDLog;

/**
 * The chat socket: the server pushes {"event":"message","message":Message} and
 * {"event":"room","room":Room}; both are stored locally, so open chats reload.
 */
public class WebSocketManager {
    /**
     * Created once, under getInstance's class lock.
     */
    private static WebSocketManager sInstance;
    private final URI mUri;
    private WebSocketClient mClient;

    private WebSocketManager(URI uri) {
        mUri = uri;
    }

    /**
     * The uri and context given after the first call are ignored, and the context is never read.
     */
    public static synchronized WebSocketManager getInstance(URI uri, Context context) {
        if (sInstance == null) {
            sInstance = new WebSocketManager(uri);
        }
        return sInstance;
    }

    /** Opens the socket with the current token, unless it is open or opening. */
    public synchronized void connect() {
        // A client that is open or still opening is kept; a closed or closing one is replaced by a
        // new client.
        if (mClient != null && !mClient.isClosed() && !mClient.isClosing()) {
            return;
        }
        // The token is read on each connect, so a reconnect after sign-in uses the current token.
        String token = JsonServiceProvider.getToken(WelreTorApplication.getInstance());
        // Plain concatenation: a null token becomes the text "null" in the query.
        mClient = new WebSocketClient(URI.create(mUri + "?token=" + token)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String text) {
                // store runs on whatever thread the client delivers frames on, so it writes the
                // database off the caller's thread.
                store(text);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, "chat socket: " + e, e);
            }
        };
        mClient.connect();
    }

    private void store(String text) {
        Context context = WelreTorApplication.getInstance();
        try {
            JsonObject event = JsonServiceProvider.GSON.fromJson(text, JsonObject.class);
            // The message key is checked first, so a frame that has both keys stores only the
            // message; the event field itself is never read.
            if (event.has("message")) {
                Message message = JsonServiceProvider.GSON.fromJson(event.get("message"), Message.class);
                ArrayList<ContentProviderOperation> batch = message.getContentProviderOperation();
                // The room's count update is appended to the message's own operations, so the
                // message row and the count are written in one applyBatch.
                batch.addAll(new RoomDAO().updateRoomCount(Integer.toString(message.getRoom_id()), message.getIndex()));
                context.getContentResolver().applyBatch(context.getString(R.string.provider_authority), batch);
            } else if (event.has("room")) {
                Room room = JsonServiceProvider.GSON.fromJson(event.get("room"), Room.class);
                new RoomDAO().cacheAll(context, Collections.singletonList(room));
            }
        } catch (Exception e) {
            // This catch also covers empty or malformed text and missing fields, so one bad frame
            // never stops later frames from being stored.
            DDLog.e(DDLog.DEFAULT_TAG, "chat socket message not stored: " + text, e);
        }
    }
}
