package me.welretor.util;

import android.content.Context;
import android.database.Cursor;

import me.welretor.ChannelStateManager;
import me.welretor.db.tables.channnel.RoomTable;

/**
 * Counts the messages of a topic room the user has not seen: those above the latest index seen.
 */
public class ChannelUnreadMessageHandler {
    private final Context mContext;

    public ChannelUnreadMessageHandler(Context context) {
        mContext = context;
    }

    public int getUnreadMessage(String roomId) {
        Cursor cursor = mContext.getContentResolver().query(RoomTable.buildTopicUnreadMessageCountUri(roomId),
                new String[]{"room.count"}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            return Math.max(0, count - ChannelStateManager.getLatestMessageForRoomId(mContext, roomId));
        } finally {
            cursor.close();
        }
    }
}
