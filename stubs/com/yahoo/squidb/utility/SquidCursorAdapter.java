// Stands in for SquiDB's SquidCursorAdapter: a list adapter over a SquidCursor that reads each row
// into one reused model.
package com.yahoo.squidb.utility;

import android.widget.BaseAdapter;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.TableModel;

public abstract class SquidCursorAdapter<T extends TableModel> extends BaseAdapter {
    private final T model;
    private SquidCursor<? extends T> cursor;

    public SquidCursorAdapter(T model) {
        this.model = model;
    }

    public SquidCursor<? extends T> swapCursor(SquidCursor<? extends T> newCursor) {
        SquidCursor<? extends T> old = cursor;
        cursor = newCursor;
        if (newCursor != null) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
        return old;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public T getItem(int position) {
        cursor.moveToPosition(position);
        model.readPropertiesFromCursor(cursor);
        return model;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getRowId();
    }
}
