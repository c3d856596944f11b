/*
 * POSTs with no body to the session's room path on the chat base URL and caches the returned Room
 * through RoomDAO. It then inserts an item_id and room_id row into the session-room mapping table.
 * On every path exactly one SessionChannelEvent is posted through the main looper: true with the
 * room, or false with null when any step throws.
 */
package me.welretor.job.channels;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

import de.greenrobot.event.EventBus;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.db.dao.RoomDAO;
import me.welretor.db.tables.channnel.SessionRoomMappingTable;
import me.welretor.events.ChannelEvents;
import me.welretor.util.DDLog;

/**
 * Has the server find or create the room of a session, stores it with its item mapping and posts a
 * SessionChannelEvent.
 */
public class SessionChannelCreationJob implements Runnable {
    private final String mItemId;

    public SessionChannelCreationJob(String itemId) {
        mItemId = itemId;
    }

    @Override
    public void run() {
        // Assigned on both the success and the catch path, so it is always set by the time it is
        // posted below.
        ChannelEvents.SessionChannelEvent event;
        try {
            JsonServiceProvider provider = JsonServiceProvider.getInstance();
            Room room = provider.execute("POST", provider.getServiceInfo().getChatBaseUrl() + "/sessions/" + mItemId + "/room",
                    null, Room.class);
            Context context = WelreTorApplication.getInstance();
            new RoomDAO().cacheAll(context, Collections.singletonList(room));
            ContentValues values = new ContentValues();
            values.put("item_id", mItemId);
            values.put("room_id", room.getId());
            context.getContentResolver().insert(SessionRoomMappingTable.CONTENT_URI, values);
            event = new ChannelEvents.SessionChannelEvent(true, room);
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
            event = new ChannelEvents.SessionChannelEvent(false, null);
        }
        // A final copy is needed because the lambda may only capture effectively final locals, and
        // event is assigned in two places.
        final ChannelEvents.SessionChannelEvent sessionEvent = event;
        new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(sessionEvent));
    }
}
