/*
 * Construction injects the database through the application, which clean needs. Each clean call
 * runs all deletions in order on its own new thread, so two calls overlap rather than queue. The
 * listener fires only after the config file is removed, so a config downloaded from the listener
 * is not deleted by the same pass.
 */
package me.welretor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.spec.Product;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.PhotoFeedTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.UserExhibitorMappingTable;
import me.welretor.db.tables.UserTable;
import me.welretor.db.tables.channnel.ChannelBlockedUserTable;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.db.tables.channnel.RoomUserTable;
import me.welretor.db.tables.channnel.SessionRoomMappingTable;

/**
 * Removes what was downloaded for the previous event (its tables, products and config) off the
 * main thread, then tells the listener, on that thread. Notes and scans the user made stay.
 */
public class OldEventPlumber {

    public interface EventCleanerListener {
        void onCleaningComplete();
    }

    /**
     * Each of these is deleted with a null selection, which removes every row of the table.
     */
    private static final Uri[] EVENT_TABLES = {RoomTable.CONTENT_URI, MessageTable.CONTENT_URI,
            RoomUserTable.CONTENT_URI, UserTable.CONTENT_URI, ChannelBlockedUserTable.CONTENT_URI,
            SessionRoomMappingTable.CONTENT_URI, ItemTable.CONTENT_URI, ShowupTable.CONTENT_URI,
            PhotoFeedTable.CONTENT_URI, UserExhibitorMappingTable.CONTENT_URI};

    @Inject
    DDSquidDatabase mDDSquidDatabase;

    private final Context mContext;
    private final EventCleanerListener mListener;

    public OldEventPlumber(Context context, EventCleanerListener listener) {
        // The application context is kept so the background thread does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
        mListener = listener;
        // Fills mDDSquidDatabase, so this must run before clean uses it.
        WelreTorApplication.getInstance().inject(this);
    }

    public void clean() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = mContext.getContentResolver();
                for (Uri table : EVENT_TABLES) {
                    resolver.delete(table, null, null);
                }
                mDDSquidDatabase.deleteAll(Product.class);
                // Product rows are deleted directly through the database, bypassing the content
                // resolver, so observers of Product.CONTENT_URI are notified here by hand.
                resolver.notifyChange(Product.CONTENT_URI, null);
                CloudConfigFileManager.deleteConfig(mContext);
                mListener.onCleaningComplete();
            }
        }).start();
    }
}
