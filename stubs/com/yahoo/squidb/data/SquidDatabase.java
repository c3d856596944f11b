// Stands in for SquiDB's SquidDatabase: queries, deletes and persists models over an SQLiteDatabase.
package com.yahoo.squidb.data;

import android.database.sqlite.SQLiteDatabase;

import com.yahoo.squidb.sql.Criterion;
import com.yahoo.squidb.sql.Query;
import com.yahoo.squidb.sql.Table;

public abstract class SquidDatabase {

    protected abstract SQLiteDatabase getDatabase();

    public <T> SquidCursor<T> query(Class<T> modelClass, Query query) {
        // modelClass is ignored here, so the query must name its own table. Real SquiDB uses the
        // model's table when a query has no FROM.
        return new SquidCursor<>(getDatabase().rawQuery(query.toSql(), query.getArgs()));
    }

    public int deleteWhere(Class<? extends TableModel> modelClass, Criterion where) {
        return getDatabase().delete(tableName(modelClass), where.getSql(), where.getArgs());
    }

    public int deleteAll(Class<? extends TableModel> modelClass) {
        return getDatabase().delete(tableName(modelClass), null, null);
    }

    /**
     * Inserts a model without a row id (and gives it the new one), else updates its row.
     */
    public boolean persist(TableModel model) {
        String table = tableName(model.getClass());
        if (model.rowId > 0) {
            return getDatabase().update(table, model.values, "_id = ?", new String[]{String.valueOf(model.rowId)}) > 0;
        }
        model.rowId = getDatabase().insert(table, null, model.values);
        return model.rowId > 0;
    }

    public void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDatabase().endTransaction();
    }

    private static String tableName(Class<?> modelClass) {
        try {
            return ((Table) modelClass.getField("TABLE").get(null)).getName();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(modelClass + " has no TABLE", e);
        }
    }
}
