// Stands in for SquiDB's SquidCursor: a cursor over the rows of one model class.
package com.yahoo.squidb.data;

import android.database.Cursor;
import android.database.CursorWrapper;

public class SquidCursor<T> extends CursorWrapper {
    public SquidCursor(Cursor cursor) {
        super(cursor);
    }
}
