package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.db.tables.channnel.RoomUserTable;
import me.welretor.model.BaseModel;

/**
 * Every method here builds operations or cursors without opening a database itself; the batch
 * methods return their operations unapplied.
 */
@SuppressWarnings({"WeakerAccess", "ResultOfMethodCallIgnored", "StringConcatenationMissingWhitespace", "UnusedParameters"})
public class RoomDAO extends BaseDao {

	/**
	 * Method to update the room_id in the room and room_user tables
	 */
	public ArrayList<ContentProviderOperation> updateRoomId(@NonNull String oldRoomId, @NonNull String newRoomId) {

		// Both the room row and its room_user rows are renamed in one batch, so applying it
		// together keeps their room ids in step.
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		final String roomSelect = "room.room_id = ? ";

		//update old room id
		batch.add(ContentProviderOperation
				.newUpdate(RoomTable.buildRoomForIdUri(oldRoomId))
				.withSelection(roomSelect, new String[]{oldRoomId})
				.withValue("room_id", newRoomId)
				.build());

		//update old room user
		final String roomUserSelect = "room_user.room_id = ? ";
		batch.add(ContentProviderOperation
				.newUpdate(RoomUserTable.buildRoomUserForRoomIdUri(oldRoomId))
				.withSelection(roomUserSelect, new String[]{oldRoomId})
				.withValue("room_id", newRoomId)
				.build());


		// Observers are notified while the batch is still unapplied, so a reload triggered now can
		// read the old room id.
		WelreTorApplication.getInstance()
				.getContentResolver().notifyChange(RoomTable.CONTENT_URI, null);

		return batch;
	}

	// isMember is stored as an integer, 1 or 0.
	public ArrayList<ContentProviderOperation> updateRoomMembership(@NonNull String roomId, @NonNull boolean isMember, @NonNull int memberCount){
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		ContentValues cv = new ContentValues();

		cv.put("member_count", memberCount);
		cv.put("is_member", isMember ? 1 : 0);

		final String roomSelect = "room.room_id = ? ";
		batch.add(ContentProviderOperation
				.newUpdate(RoomTable.buildRoomForIdUri(roomId))
				.withSelection(roomSelect, new String[]{roomId})
				.withValues(cv)
				.build());

		WelreTorApplication.getInstance()
				.getContentResolver().notifyChange(RoomTable.CONTENT_URI, null);

		return batch;

	}

	/**
	 * Method to update the message count of a room by its room id
	 */
	public ArrayList<ContentProviderOperation> updateRoomCount(@NonNull String roomId, @NonNull int messageCount) {
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		ContentValues cv = new ContentValues();

		cv.put("count", messageCount);

		final String roomSelect = "room.room_id = ? ";
		// The message count is placed in the uri as well as in the values.
		batch.add(ContentProviderOperation
				.newUpdate(RoomTable.buildUpdateRoomCountUri(roomId, messageCount))
				.withSelection(roomSelect, new String[]{roomId})
				.withValues(cv)
				.build());

		WelreTorApplication.getInstance()
				.getContentResolver().notifyChange(RoomTable.CONTENT_URI, null);

		return batch;
	}

	// Users are flagged with is_deleted = 1, not removed, so their room_user rows remain.
	public ArrayList<ContentProviderOperation> getBatchOperationsForUpdateDeletedUserState(String userId) {

		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		String select = "room_user.user_id = ? ";
		batch.add(ContentProviderOperation
				.newUpdate(RoomUserTable.buildRoomUserForUserIdUri(userId))
				.withSelection(select, new String[]{userId})
				.withValue("is_deleted", 1)
				.build());
		return batch;
	}

	@Override
	public void cacheAll(Context context, List<? extends BaseModel> data, Object... args) throws Exception {

		ContentResolver contentResolver = context.getContentResolver();
		String authority = context.getResources().getString(R.string.provider_authority);
		RemoteContentHandler remoteContentHandler = new RemoteContentHandler();

		// Room and room_user changes are applied through the provider in one batch before both
		// uris are notified.
		contentResolver.applyBatch(authority, remoteContentHandler.parseRooms((List<Room>) data));
		contentResolver.notifyChange(RoomTable.CONTENT_URI, null);
		contentResolver.notifyChange(RoomUserTable.CONTENT_URI, null);

	}

	@Override
	public String type(){
		return "Room";
	}

	protected Cursor getRoomForId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
		String roomId = uri.getLastPathSegment();
		String select = "room.room_id = ? ";
		// Distinct query; the room id comes from the last segment of the uri.
		return db.query(true,
				"room",               // table
				projection,           // projection
				select,               // selection ,
				new String[]{roomId}, // selection args
				null,                 // group by
				null,                 // having
				sortOrder,            // sort by
				null); // limit
	}

	/**
	 * Queries the rooms of the type given as the last segment of the uri. Only "GROUP" rooms are joined with their
	 * messages, users and blocked users; for those an IS_BLOCKED column is computed and appended to the projection,
	 * and only rooms with messages whose latest message is not from a blocked user are returned.
	 *
	 * @param uri           - the uri used for the query
	 * @param projection    - the projection provided
	 * @param sortOrder     - the sort order
	 * @param db            - the database
	 * @return - cursor         - the returned cursor
	 */
	protected Cursor getAllRoomsAndUserAndLatestMessage(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
		Cursor cursor;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String roomType = uri.getLastPathSegment();

		// Only GROUP rooms take the join path; every other type is a plain filter on room.type.
		if (roomType.equals("GROUP")) {
			// A message counts as blocked only if its sender was blocked at or after the block
			// time; messages sent earlier stay visible.
			final String additionalCase = "CASE " +
					"WHEN channel_blocked_user.user_id IS NULL " +
					"THEN 0 " +
					"WHEN channel_blocked_user.user_id IS NOT NULL AND message.created<channel_blocked_user.block_time " +
					"then 0 " +
					"when channel_blocked_user.user_id IS NOT NULL AND message.created>=channel_blocked_user.block_time " +
					"then 1 " +
					"END AS IS_BLOCKED";

			ArrayList<String> temp = new ArrayList<>();
			// The caller's projection is copied so the appended IS_BLOCKED column does not change
			// the caller's array.
			Collections.addAll(temp, projection);
			temp.add(additionalCase);

			String[] newProjection = temp.toArray(new String[temp.size()]);

			final String from = "room " +
					"LEFT OUTER JOIN message ON room.room_id = message.room_id " +
					"LEFT JOIN room_user ON room.room_id = room_user.room_id " +
					"LEFT OUTER JOIN user ON room_user.user_id = user.user_id " +
					"LEFT OUTER JOIN channel_blocked_user ON message.user_id = channel_blocked_user.user_id";

			qb.setTables(from);

			// roomType is always "GROUP" on this path, so concatenating it adds no value from
			// outside the code.
			final String selectStatement = "IS_BLOCKED = 0 AND room.count >0 AND room.type = " + "\"" + roomType + "\"";
			final String groupBy = "room.room_id";
			// For rooms with messages, the group keeps the row of the highest message index, so
			// each room reports its latest message.
			final String having = "CASE WHEN message.room_id IS NOT NULL then MAX(message.message_index) " +
					"when message.room_id is null then message.message_index is null " +
					"END";

			cursor = qb.query(db, newProjection, selectStatement, new String[]{}, groupBy, having, sortOrder, null);
		} else {
			String select = "room.type = ?";
			cursor = db.query(true,
					"room",               // table
					projection,           // projection
					select,               // selection,
					new String[]{roomType}, // selection args
					null,                 // group by
					null,                 // having
					sortOrder,            // sort by
					null); // limit
		}
		return cursor;
	}

	/**
	 * Returns the unread message count for a topic room
	 *
	 * @param uri        - the uri used for the query
	 * @param db         - the database
	 * @param projection - the projection provided
	 * @return - cursor - the returned cursor
	 */
	protected Cursor getTopicUnreadMessageCountByRoomId(Uri uri, SQLiteDatabase db, String[] projection) {
		Cursor cursor;
		final String roomId = uri.getLastPathSegment();
		String select = "room.room_id = ? ";
		final String groupBy = "message.room_id";
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final String from = "room LEFT JOIN message ON room.room_id = message.room_id";
		qb.setTables(from);

		// Grouping by message.room_id gives one row per room for this room id.
		cursor = qb.query(db, projection, select, new String[]{roomId}, groupBy, null, null);
		return cursor;
	}

	protected Cursor getTopicChannelUnreadMessageCount(SQLiteDatabase db, String[] projection) {
		Cursor cursor;

		// Only topic rooms the user belongs to are counted.
		String select = "room.type = \"TOPIC\" AND is_member =1";

		final String groupBy = "message.room_id";
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final String from = "room LEFT JOIN message ON room.room_id = message.room_id";
		qb.setTables(from);

		cursor = qb.query(db, projection, select, null, groupBy, null, null);
		return cursor;
	}


	protected Cursor getUsersForRoomId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
		String roomId = uri.getLastPathSegment();
		String select = "room_user.room_id = ? ";
		return db.query(true,
				"room_user",
				projection,
				select,
				new String[]{roomId},
				null,
				null,
				sortOrder,
				null);
	}

	protected Cursor getAllRoomRoomUser(String[] projection, String sortOrder, SQLiteDatabase db) {

		//todo this will return duplicates because some rooms have multiple users. fix by doing raw sql
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final String from = "room " +
				"LEFT JOIN room_user ON room.room_id = room_user.room_id";
		qb.setTables(from);

		// No selection: every room appears once per joined room_user row.
		return qb.query(db, projection, null, null, null, null, sortOrder, null);
	}

	/**
	 * Returns a cursor over the session channel rows for the item id given as the last segment of the uri
	 *
	 * @param uri        - The uri used for the query
	 * @param projection - the projection
	 * @param db         - the database
	 * @return - cursor - the cursor that is returned
	 */
	protected Cursor getRoomForItemId(Uri uri, String[] projection, SQLiteDatabase db) {
		String itemId = uri.getLastPathSegment();
		String select = "session_channel.item_id = ? ";
		String table = "session_channel";
		// Reads the session_channel table, not room, matching on item id.
		return db.query(table, projection, select, new String[]{itemId}, null, null, null, null);
	}
}
