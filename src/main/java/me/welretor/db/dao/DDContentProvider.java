/*
 * Content provider for the app's tables, opened through DDSquidDatabase on each call. A static
 * UriMatcher maps each uri to a code. Queries are either passed to RoomDAO, joined here, or sent
 * to the table named by the first path segment, filtered by the key in the last segment. Writes
 * always resolve their table the same way and then notify that table's root uri. applyBatch wraps
 * the operations, which call back into these methods, in one database transaction, so they commit
 * or roll back together.
 */
package me.welretor.db.dao;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welretor.db.DDSquidDatabase;

/**
 * Serves the db.tables uris over the app's database. Room queries go through RoomDAO; other uris
 * address their table (the first path segment), by the key in the last segment where they have
 * one. Every write notifies the table's CONTENT_URI, and a batch is applied in one transaction.
 */
public class DDContentProvider extends ContentProvider {
    public static final String AUTHORITY = "me.welretor.provider";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Each name is both a plain uri path and the table that writes on that uri reach.
     */
    private static final String[] TABLES = {"room", "message", "room_user", "user", "channel_blocked_user",
            "session_channel", "item", "showup", "photo_feed", "user_exhibitor_mapping"};
    /**
     * The codes are all different from UriMatcher.NO_MATCH (-1), so match can tell a known uri
     * from an unknown one.
     */
    private static final int TABLE = 0, ROOM_ID = 1, ROOM_COUNT = 2, ROOM_TYPE = 3, TOPIC_UNREAD = 4,
            TOPIC_UNREAD_ID = 5, ROOM_ROOM_USER = 6, MESSAGE_ROOM = 7, MESSAGING = 8, ROOM_USER_ROOM = 9,
            ROOM_USER_USER = 10, SESSION_CHANNEL_ITEM = 11, USER_LIST = 12, USER_ID = 13, ITEM_ID = 14,
            SHOWUP_ITEM = 15, MAPPING_ID = 16;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String table : TABLES) {
            // Every plain table uri shares the TABLE code; table(uri) recovers which table it is
            // from the path.
            MATCHER.addURI(AUTHORITY, table, TABLE);
        }
        MATCHER.addURI(AUTHORITY, "room/id/*", ROOM_ID);
        MATCHER.addURI(AUTHORITY, "room/count/*/*", ROOM_COUNT);
        MATCHER.addURI(AUTHORITY, "room/type/*", ROOM_TYPE);
        MATCHER.addURI(AUTHORITY, "room/unread", TOPIC_UNREAD);
        MATCHER.addURI(AUTHORITY, "room/unread/*", TOPIC_UNREAD_ID);
        MATCHER.addURI(AUTHORITY, "room/room_user", ROOM_ROOM_USER);
        MATCHER.addURI(AUTHORITY, "message/room/*", MESSAGE_ROOM);
        MATCHER.addURI(AUTHORITY, "message/room/*/*/*/*", MESSAGING);
        MATCHER.addURI(AUTHORITY, "room_user/room/*", ROOM_USER_ROOM);
        MATCHER.addURI(AUTHORITY, "room_user/user/*", ROOM_USER_USER);
        MATCHER.addURI(AUTHORITY, "session_channel/item/*", SESSION_CHANNEL_ITEM);
        MATCHER.addURI(AUTHORITY, "user/list", USER_LIST);
        MATCHER.addURI(AUTHORITY, "user/*", USER_ID);
        MATCHER.addURI(AUTHORITY, "item/*", ITEM_ID);
        MATCHER.addURI(AUTHORITY, "showup/item/*", SHOWUP_ITEM);
        MATCHER.addURI(AUTHORITY, "user_exhibitor_mapping/*", MAPPING_ID);
    }

    /**
     * Holds the room queries; one instance serves the provider's whole life.
     */
    private final RoomDAO mRoomDAO = new RoomDAO();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Opened on each call; open reuses the helper while the application stays the same.
        SQLiteDatabase db = DDSquidDatabase.open(getContext());
        int code = match(uri);
        Cursor cursor;
        // Joined queries are notified by a write to any table.
        Uri notificationUri = BASE_CONTENT_URI;
        switch (code) {
            case ROOM_ID:
                cursor = mRoomDAO.getRoomForId(uri, projection, sortOrder, db);
                notificationUri = root(uri);
                break;
            case ROOM_TYPE:
                cursor = mRoomDAO.getAllRoomsAndUserAndLatestMessage(uri, projection, sortOrder, db);
                break;
            case TOPIC_UNREAD:
                cursor = mRoomDAO.getTopicChannelUnreadMessageCount(db, projection);
                break;
            case TOPIC_UNREAD_ID:
                cursor = mRoomDAO.getTopicUnreadMessageCountByRoomId(uri, db, projection);
                break;
            case ROOM_ROOM_USER:
                cursor = mRoomDAO.getAllRoomRoomUser(projection, sortOrder, db);
                break;
            case ROOM_USER_ROOM:
                cursor = mRoomDAO.getUsersForRoomId(uri, projection, sortOrder, db);
                notificationUri = root(uri);
                break;
            case SESSION_CHANNEL_ITEM:
                cursor = mRoomDAO.getRoomForItemId(uri, projection, db);
                notificationUri = root(uri);
                break;
            case MESSAGING:
                cursor = queryMessages(uri, projection, sortOrder, db);
                break;
            case SHOWUP_ITEM:
                cursor = db.query("showup LEFT JOIN user ON showup.user_id = user.user_id", projection,
                        "showup.item_id = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            case USER_LIST:
                List<String> ids = uri.getQueryParameters("id");
                // One placeholder per id: for ids a, b, c the clause is "user_id IN (?,?,?)" with
                // the ids as arguments.
                cursor = db.query("user", projection, "user_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")",
                        ids.toArray(new String[0]), null, null, sortOrder);
                notificationUri = root(uri);
                break;
            default:
                // Covers TABLE and the keyed codes with no case above. For example, item/abc
                // queries table item with "item_id = ?" and the argument "abc".
                cursor = db.query(table(uri), projection, where(code, selection), whereArgs(uri, code, selectionArgs),
                        null, null, sortOrder);
                notificationUri = root(uri);
        }
        // Set after every branch, so each cursor reloads when its notification uri changes.
        cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only checks that the uri is known; the row goes to the first segment's table, and a key
        // segment in the uri is ignored.
        match(uri);
        long id = DDSquidDatabase.open(getContext()).insertOrThrow(table(uri), null, values);
        notifyTable(uri);
        return ContentUris.withAppendedId(root(uri), id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // A bad uri is rejected before any row is written.
        match(uri);
        SQLiteDatabase db = DDSquidDatabase.open(getContext());
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                // insertOrThrow stops at the first failing row; the transaction is then rolled
                // back and no notification is sent.
                db.insertOrThrow(table(uri), null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyTable(uri);
        // The count returned is the number of rows given, which every successful call also
        // inserted.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        // For user/17 with the selection "first_name IS NULL", the clause is "user_id = ? AND
        // (first_name IS NULL)" with the arguments 17 first.
        int count = DDSquidDatabase.open(getContext()).update(table(uri), values, where(code, selection),
                whereArgs(uri, code, selectionArgs));
        notifyTable(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        // A key uri such as room_user/room/5 deletes only the rows of room 5.
        int count = DDSquidDatabase.open(getContext()).delete(table(uri), where(code, selection),
                whereArgs(uri, code, selectionArgs));
        notifyTable(uri);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = DDSquidDatabase.open(getContext());
        db.beginTransaction();
        try {
            // The base class runs each operation through this provider's insert, update or delete
            // on the same connection, so all of them share this transaction; an exception skips
            // setTransactionSuccessful and rolls every one back.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * message/room/{roomId}/{beginIndex}/{endIndex}/{flag}: the room's messages in the index range
     * with their senders; flag 1 leaves out messages a blocked user sent at or after the block time.
     */
    private Cursor queryMessages(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        List<String> segments = uri.getPathSegments();
        String selection = "message.room_id = ? AND message.message_index BETWEEN ? AND ?";
        // Example: message/room/5/10/20/1 has the segments message, room, 5, 10, 20, 1, so room 5,
        // indexes 10 to 20 inclusive, and the flag is 1.
        if ("1".equals(segments.get(5))) {
            // A message is kept when its sender has no block row or when it was created before the
            // block time.
            selection += " AND (channel_blocked_user.user_id IS NULL OR message.created < channel_blocked_user.block_time)";
        }
        return db.query("message LEFT JOIN user ON message.user_id = user.user_id "
                        + "LEFT JOIN channel_blocked_user ON message.user_id = channel_blocked_user.user_id",
                projection, selection, new String[]{segments.get(2), segments.get(3), segments.get(4)}, null, null, sortOrder);
    }

    private static int match(Uri uri) {
        // Unknown uris throw here, before any database work.
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return code;
    }

    /**
     * The column the last path segment of a uri with this code is matched against, or null.
     */
    private static String keyColumn(int code) {
        // The codes with no key (TABLE, ROOM_COUNT, ROOM_TYPE and the rest) use only the caller's
        // selection.
        switch (code) {
            case ROOM_ID:
            case MESSAGE_ROOM:
            case ROOM_USER_ROOM:
                return "room_id";
            case ROOM_USER_USER:
            case USER_ID:
                return "user_id";
            case SESSION_CHANNEL_ITEM:
            case ITEM_ID:
            case SHOWUP_ITEM:
                return "item_id";
            case MAPPING_ID:
                return "mapping_id";
            default:
                return null;
        }
    }

    private static String where(int code, String selection) {
        String key = keyColumn(code);
        if (key == null) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses, so an OR inside it cannot escape the
        // key condition.
        return TextUtils.isEmpty(selection) ? key + " = ?" : key + " = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, int code, String[] selectionArgs) {
        if (keyColumn(code) == null) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        // The key value goes first because its placeholder comes first in the clause that where
        // builds.
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null) {
            Collections.addAll(args, selectionArgs);
        }
        return args.toArray(new String[0]);
    }

    private static String table(Uri uri) {
        // The table name comes from the first path segment, for example "showup" for
        // showup/item/x.
        return uri.getPathSegments().get(0);
    }

    private static Uri root(Uri uri) {
        return BASE_CONTENT_URI.buildUpon().appendPath(table(uri)).build();
    }

    private void notifyTable(Uri uri) {
        // Only this table's root uri is notified; it is also where DDSquidDatabase-backed Squid
        // writes would need to notify to reach these cursors.
        getContext().getContentResolver().notifyChange(root(uri), null);
    }
}
