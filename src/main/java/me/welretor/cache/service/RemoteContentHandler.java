package me.welretor.cache.service;

import android.content.ContentProviderOperation;

import java.util.ArrayList;
import java.util.List;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.db.tables.channnel.RoomUserTable;

/**
 * Turns server rows into provider operations.
 */
public class RemoteContentHandler {

    /**
     * Each room's own operations, then its room_user rows replaced by its members other than the
     * signed-in user (the room lists join them as "the other user").
     */
    public ArrayList<ContentProviderOperation> parseRooms(List<Room> rooms) {
        String me = StateManager.getUserId(WelreTorApplication.getInstance());
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (Room room : rooms) {
            batch.addAll(room.getContentProviderOperation());
            if (room.isDisabled() || room.getMembers() == null) {
                continue;
            }
            batch.add(ContentProviderOperation.newDelete(RoomUserTable.buildRoomUserForRoomIdUri(room.getId())).build());
            for (Integer member : room.getMembers()) {
                if (!String.valueOf(member).equals(me)) {
                    batch.add(ContentProviderOperation.newInsert(RoomUserTable.CONTENT_URI)
                            .withValue("room_id", room.getId())
                            .withValue("user_id", member)
                            .build());
                }
            }
        }
        return batch;
    }
}
