/*
 * Exercises the app's content provider through the resolver. Rooms, messages, users, blocked users
 * and exhibitor mappings are written as batches or inserts, and queries on the room, message and
 * mapping URIs are checked afterwards. The helpers build Room and Message models and apply the
 * content provider operations those models produce, so the tests cover both the models' operations
 * and the provider's joined queries. Row counts in the second test assume its tables start empty.
 */
package me.welretor.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.model.v2.channels.Data;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.db.dao.DDContentProvider;
import me.welretor.db.dao.RoomDAO;
import me.welretor.db.tables.UserExhibitorMappingTable;
import me.welretor.db.tables.UserTable;
import me.welretor.db.tables.channnel.ChannelBlockedUserTable;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.db.tables.channnel.RoomUserTable;
import me.welretor.model.UserExhibitorMapping;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {
    /**
     * Projection for the GROUP room list; the test reads by index, so 9 is message.data and 13 is
     * user.first_name, and reordering these names breaks those checks.
     */
    private static final String[] GROUP_LIST = {"room._id", "room.room_id", "room.type", "room.title", "room.count",
            "room_user.user_id", "room_user.is_deleted", "message.message_index", "message.created", "message.data",
            "message.user_id", "message.type", "user.image_url", "user.first_name", "user.last_name"};
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final RoomDAO mRoomDAO = new RoomDAO();

    @Test
    public void roomBatchesChangeWhatRoomQueriesReturn() throws Exception {
        // Rooms 1 and 2 are GROUP rooms with members 8 and 9; room 3 is a TOPIC room and so never
        // appears in the GROUP query.
        mRoomDAO.cacheAll(RuntimeEnvironment.getApplication(), Arrays.asList(
                room("1", "GROUP", 3, 8), room("2", "GROUP", 2, 9), room("3", "TOPIC", 0, 7)));
        // Arguments are room, index, user, body and time: room 1's newest message is "bye" at 300
        // from user 8, and room 2's newest is "spam" at 500 from user 9.
        apply(message(1, 1, 8, "hi", 100), message(1, 2, 7, "hello", 200), message(1, 3, 8, "bye", 300),
                message(2, 1, 9, "old", 100), message(2, 2, 9, "spam", 500));
        ContentValues user = new ContentValues();
        user.put("user_id", "8");
        user.put("first_name", "Ben");
        mResolver.insert(UserTable.CONTENT_URI, user);
        ContentValues blocked = new ContentValues();
        blocked.put("user_id", 9);
        // Block time 400 falls between room 2's messages at 100 and 500, which leaves "old" as the
        // message shown for that room.
        blocked.put("block_time", 400);
        mResolver.insert(ChannelBlockedUserTable.CONTENT_URI, blocked);

        // The latest message per GROUP room; room 2's newest one comes from a user blocked before it was sent.
        try (Cursor rooms = mResolver.query(RoomTable.buildRoomForTypeUri("GROUP"), GROUP_LIST, null, null, "room.room_id")) {
            // Rows are sorted by room_id, so room 1 comes first and room 2 second.
            assertEquals(2, rooms.getCount());
            rooms.moveToFirst();
            assertEquals("bye", rooms.getString(9));
            // The first name is joined from the user table for user 8, the sender of room 1's
            // latest message.
            assertEquals("Ben", rooms.getString(13));
            assertEquals(0, rooms.getInt(15));
            rooms.moveToNext();
            assertEquals("old", rooms.getString(9));
        }

        String authority = DDContentProvider.AUTHORITY;
        // Four batches: room 2's count goes to 0, room 3 is joined with 12 members, room 1 is
        // renamed to 10, and user 8 is marked deleted; afterwards one GROUP row remains.
        mResolver.applyBatch(authority, mRoomDAO.updateRoomCount("2", 0));
        mResolver.applyBatch(authority, mRoomDAO.updateRoomMembership("3", true, 12));
        mResolver.applyBatch(authority, mRoomDAO.updateRoomId("1", "10"));
        mResolver.applyBatch(authority, mRoomDAO.getBatchOperationsForUpdateDeletedUserState("8"));
        assertEquals(1, count(RoomTable.buildRoomForTypeUri("GROUP"), GROUP_LIST));
        // The membership update on the TOPIC room shows up as is_member 1 and member_count 12.
        try (Cursor topic = mResolver.query(RoomTable.buildRoomForIdUri("3"), new String[]{"is_member", "member_count"}, null, null, null)) {
            topic.moveToFirst();
            assertEquals(1, topic.getInt(0));
            assertEquals(12, topic.getInt(1));
        }
        // After the rename, no row is left under the old id 1.
        assertEquals(0, count(RoomTable.buildRoomForIdUri("1"), null));
        // The room_user row for user 8 is found under the new id 10, so the rename also moves
        // member rows. The deleted-user batch, which ran after it, flagged that row.
        try (Cursor users = mResolver.query(RoomUserTable.buildRoomUserForRoomIdUri("10"), new String[]{"user_id", "is_deleted"},
                null, null, null)) {
            users.moveToFirst();
            assertEquals(8, users.getInt(0));
            assertEquals(1, users.getInt(1));
        }
    }

    @Test
    public void modelOperationsInsertAndWhenDisabledDeleteTheirRows() throws Exception {
        // Only the first operation of the room's list is applied, which inserts the room row.
        apply(room("4", "GROUP", 1, 7).getContentProviderOperation().get(0));
        // Both messages share room 4 and index 1, so applying them leaves a single row.
        apply(message(4, 1, 7, "first", 100), message(4, 1, 7, "first again", 100));
        assertEquals(1, count(MessageTable.buildMessageForRoomIdUri("4"), null));
        // Reapplying the same room operation still leaves one room row rather than a second copy.
        apply(room("4", "GROUP", 1, 7).getContentProviderOperation().get(0));
        assertEquals(1, count(RoomTable.CONTENT_URI, null));

        // A room parsed with only its id and disabled set to true yields operations that delete
        // the room and, as the counts show, its messages too.
        Room disabled = JsonServiceProvider.GSON.fromJson("{\"id\":\"4\",\"disabled\":true}", Room.class);
        mResolver.applyBatch(DDContentProvider.AUTHORITY, disabled.getContentProviderOperation());
        assertEquals(0, count(RoomTable.CONTENT_URI, null));
        assertEquals(0, count(MessageTable.CONTENT_URI, null));

        // The same mapping JSON inserts one row when disabled is false and removes it again when
        // disabled is true.
        String mapping = "{\"id\":\"m1\",\"itemId\":\"301\",\"userId\":\"15\",\"disabled\":%s}";
        mResolver.applyBatch(DDContentProvider.AUTHORITY, JsonServiceProvider.GSON.fromJson(String.format(mapping, false),
                UserExhibitorMapping.class).getContentProviderOperation());
        assertEquals(1, count(UserExhibitorMappingTable.CONTENT_URI, null));
        mResolver.applyBatch(DDContentProvider.AUTHORITY, JsonServiceProvider.GSON.fromJson(String.format(mapping, true),
                UserExhibitorMapping.class).getContentProviderOperation());
        assertEquals(0, count(UserExhibitorMappingTable.CONTENT_URI, null));
    }

    /**
     * Builds a room titled "Room <id>" with the given member ids and a fixed date of 50 ms; id and
     * count are set after construction.
     */
    private static Room room(String id, String type, int count, Integer... members) {
        Room room = new Room(type, "Room " + id, Arrays.asList(members), new Date(50));
        room.setId(id);
        room.setCount(count);
        return room;
    }

    /**
     * Wraps the body in Data and returns only the first operation of the message's list, the one
     * the tests apply.
     */
    private static ContentProviderOperation message(int roomId, int index, int userId, String body, long created) {
        Data data = new Data();
        data.setBody(body);
        return new Message(index, roomId, userId, "TEXT", data, new Date(created), 0).getContentProviderOperation().get(0);
    }

    /**
     * applyBatch takes an ArrayList, so the varargs are copied into one, and all operations run as
     * a single batch on the provider's authority.
     */
    private void apply(ContentProviderOperation... operations) throws Exception {
        mResolver.applyBatch(DDContentProvider.AUTHORITY, new ArrayList<>(Arrays.asList(operations)));
    }

    /**
     * Returns the row count; a null projection asks for all columns.
     */
    private int count(Uri uri, String[] projection) {
        try (Cursor cursor = mResolver.query(uri, projection, null, null, null)) {
            return cursor.getCount();
        }
    }
}
