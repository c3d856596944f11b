/*
 * Creates and opens the app's single SQLite file, which the content provider and the Squid models
 * share. A static helper, tied to one application context, opens the file writable and builds
 * every table from SCHEMA the first time the file is created. The Squid instance gets its
 * connection through the same open method, so both paths work on one database. The UNIQUE ... ON
 * CONFLICT REPLACE keys let a repeated server row replace the old one instead of failing.
 */
package me.welretor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yahoo.squidb.data.SquidDatabase;

/**
 * The app's one SQLite database: the provider's tables and the Squid model tables (product,
 * session_note, attendee_scan) share it through one helper per application.
 */
public class DDSquidDatabase extends SquidDatabase {
    private static final String NAME = "welretor.db";
    /**
     * With ON CONFLICT REPLACE, inserting a row whose unique key already exists deletes the old
     * row and inserts the new one, so the row gets a new _id. For example, storing message room_id
     * 5, message_index 12 twice leaves one row with the second values.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE room (_id INTEGER PRIMARY KEY AUTOINCREMENT, room_id INTEGER UNIQUE ON CONFLICT REPLACE, "
                    + "type TEXT, title TEXT, created INTEGER, count INTEGER, image TEXT, member_count INTEGER, "
                    + "description TEXT, sample_members TEXT, is_member INTEGER, sort_order INTEGER)",
            "CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, room_id INTEGER, message_index INTEGER, "
                    + "type TEXT, user_id INTEGER, data TEXT, created INTEGER, UNIQUE (room_id, message_index) ON CONFLICT REPLACE)",
            "CREATE TABLE room_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, room_id INTEGER, user_id INTEGER, "
                    + "is_deleted INTEGER DEFAULT 0, UNIQUE (room_id, user_id) ON CONFLICT REPLACE)",
            "CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT UNIQUE ON CONFLICT REPLACE, "
                    + "first_name TEXT, last_name TEXT, image_url TEXT, title TEXT, company TEXT)",
            "CREATE TABLE channel_blocked_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "user_id INTEGER UNIQUE ON CONFLICT REPLACE, block_time INTEGER)",
            "CREATE TABLE session_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "item_id TEXT UNIQUE ON CONFLICT REPLACE, room_id INTEGER)",
            "CREATE TABLE item (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id TEXT UNIQUE ON CONFLICT REPLACE, "
                    + "type TEXT, name TEXT, start_date INTEGER, bookmarked INTEGER DEFAULT 0, data TEXT)",
            "CREATE TABLE showup (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id TEXT, user_id TEXT, "
                    + "UNIQUE (item_id, user_id) ON CONFLICT REPLACE)",
            "CREATE TABLE photo_feed (_id INTEGER PRIMARY KEY AUTOINCREMENT, activity_id TEXT UNIQUE ON CONFLICT REPLACE, "
                    + "created INTEGER, numberOfComments INTEGER, numberOfLikes INTEGER, image TEXT)",
            "CREATE TABLE user_exhibitor_mapping (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "mapping_id TEXT UNIQUE ON CONFLICT REPLACE, item_id TEXT, user_id TEXT)",
            "CREATE TABLE product (_id INTEGER PRIMARY KEY AUTOINCREMENT, productID TEXT UNIQUE ON CONFLICT REPLACE, "
                    + "name TEXT, description TEXT, exhibitorID TEXT, itemId TEXT, imageCSV TEXT)",
            "CREATE TABLE session_note (_id INTEGER PRIMARY KEY AUTOINCREMENT, sessionID TEXT, title TEXT, "
                    + "content TEXT, updatedAt INTEGER)",
            "CREATE TABLE attendee_scan (_id INTEGER PRIMARY KEY AUTOINCREMENT, sessionId TEXT, eventId TEXT, "
                    + "scannedUserId TEXT, scannedData TEXT, syncId TEXT UNIQUE ON CONFLICT REPLACE, createdAt INTEGER, "
                    + "updatedAt INTEGER, syncStatus INTEGER)"
    };

    /**
     * Shared by every instance and guarded by open's class lock.
     */
    private static Helper sHelper;
    private final Context mContext;

    public DDSquidDatabase(Context context) {
        mContext = context;
    }

    /**
     * The database of the running application; a new application instance opens its own helper.
     */
    public static synchronized SQLiteDatabase open(Context context) {
        Context application = context.getApplicationContext();
        // The comparison is by identity, so a different application object gets its own helper
        // rather than one bound to the previous context.
        if (sHelper == null || sHelper.mApplication != application) {
            sHelper = new Helper(application);
        }
        // On the first call getWritableDatabase creates the file and runs onCreate.
        return sHelper.getWritableDatabase();
    }

    @Override
    protected SQLiteDatabase getDatabase() {
        // Each Squid access goes through open, so it uses the same helper and connection as the
        // content provider.
        return open(mContext);
    }

    private static class Helper extends SQLiteOpenHelper {
        final Context mApplication;

        Helper(Context application) {
            // The version stays 1 and onUpgrade does nothing, so SCHEMA is applied only when the
            // file is first created.
            super(application, NAME, null, 1);
            mApplication = application;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs onCreate inside a transaction, so if one statement fails none
            // of the tables remain; the statements run in array order.
            for (String statement : SCHEMA) {
                db.execSQL(statement);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
