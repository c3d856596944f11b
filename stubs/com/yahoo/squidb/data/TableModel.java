// Stands in for SquiDB's TableModel: a row's column values by name, with its row id (_id).
package com.yahoo.squidb.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.yahoo.squidb.sql.Property;

public abstract class TableModel implements Cloneable {
    ContentValues values = new ContentValues();
    long rowId;

    public long getRowId() {
        return rowId;
    }

    /**
     * An unset column gives null in this stub, unlike SquiDB, which throws
     * UnsupportedOperationException when a property has no set, read or default value.
     */
    protected String get(Property.StringProperty property) {
        return values.getAsString(property.getName());
    }

    protected Long get(Property.LongProperty property) {
        return values.getAsLong(property.getName());
    }

    protected Integer get(Property.IntegerProperty property) {
        return values.getAsInteger(property.getName());
    }

    protected void set(Property.StringProperty property, String value) {
        values.put(property.getName(), value);
    }

    protected void set(Property.LongProperty property, Long value) {
        values.put(property.getName(), value);
    }

    protected void set(Property.IntegerProperty property, Integer value) {
        values.put(property.getName(), value);
    }

    public void readPropertiesFromCursor(SquidCursor<?> cursor) {
        values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            if (name.equals("_id")) {
                rowId = cursor.getLong(i);
            } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                values.put(name, cursor.getLong(i));
            } else {
                values.put(name, cursor.getString(i));
            }
        }
    }

    @Override
    public TableModel clone() {
        try {
            TableModel copy = (TableModel) super.clone();
            copy.values = new ContentValues(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
