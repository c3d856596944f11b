package me.welretor.cache.channels;

import android.content.Context;
import android.database.Cursor;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.job.ApiJobManager;
import me.welretor.job.channels.ChannelJoinJob;
import me.welretor.job.channels.SessionChannelCreationJob;

/**
 * The chat screens' access to rooms: reads them from the local tables and queues the jobs that
 * join topic channels and open session channels (they answer with ChannelEvents).
 */
public class MessagingManager {
    /** Room-table order, as Room(Cursor) reads it. */
    private static final String[] ROOM_PROJECTION = {"room._id", "room.room_id", "room.type", "room.title",
            "room.created", "room.count", "room.image", "room.member_count", "room.description",
            "room.sample_members", "room.is_member", "room.sort_order"};
    private static MessagingManager sInstance;

    @Inject
    ApiJobManager mApiJobManager;

    public static synchronized MessagingManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessagingManager();
        }
        return sInstance;
    }

    /** The stored room, or null. */
    public Room getRoomForId(String roomId) {
        Cursor cursor = WelreTorApplication.getInstance().getContentResolver()
                .query(RoomTable.buildRoomForIdUri(roomId), ROOM_PROJECTION, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst() ? new Room(cursor) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void joinTopicChannel(int roomId) {
        getJobManager().addJobInBackground(new ChannelJoinJob(roomId));
    }

    public void getSessionChannel(String itemId) {
        getJobManager().addJobInBackground(new SessionChannelCreationJob(itemId));
    }

    private ApiJobManager getJobManager() {
        // injected on each use, so the manager always comes from the running application's graph
        WelreTorApplication.getInstance().inject(this);
        return mApiJobManager;
    }
}
