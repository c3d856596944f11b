/*
 * Signs in to event 200, which downloads the data and user dumps, then reads single columns back
 * through the content provider. This checks that items, rooms, users, showups and products reached
 * the local tables.
 */
package me.welretor.api.model.v2.services;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.welretor.WelreTorApplication;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.UserTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.testing.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DataDumpFetcherTest {

    @Test
    public void eventDumpLandsInTheLocalTables() {
        StandIn.server();
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");

        assertEquals("Opening Keynote", value(ItemTable.buildItemUri("501"), "item.name"));
        assertEquals("General", value(RoomTable.buildRoomForIdUri("7"), "room.title"));
        assertEquals("Chen", value(UserTable.buildGetByUserId("33"), "user.last_name"));
        assertEquals("Ben", value(ShowupTable.buildShowupsForItemUri("502"), "user.first_name"));
        assertEquals("Helper Arm", new ProductDao("701").getProductByItemId().get(0).getName());
    }

    private static String value(Uri uri, String column) {
        // Only the requested column is projected, so index 0 is that column; a query with no rows
        // yields null rather than failing.
        try (Cursor cursor = WelreTorApplication.getInstance().getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
