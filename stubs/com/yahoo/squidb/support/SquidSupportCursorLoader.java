// Stands in for SquiDB's SquidSupportCursorLoader: a support loader of a model query that reloads
// when its notification uri changes.
package com.yahoo.squidb.support;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.SquidDatabase;
import com.yahoo.squidb.sql.Query;

public class SquidSupportCursorLoader<T> extends AsyncTaskLoader<SquidCursor<T>> {
    private final SquidDatabase database;
    private final Class<T> modelClass;
    private final Query query;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Uri notificationUri;
    private SquidCursor<T> cursor;

    public SquidSupportCursorLoader(Context context, SquidDatabase database, Class<T> modelClass, Query query) {
        super(context);
        this.database = database;
        this.modelClass = modelClass;
        this.query = query;
    }

    public void setNotificationUri(Uri uri) {
        notificationUri = uri;
    }

    @Override
    public SquidCursor<T> loadInBackground() {
        SquidCursor<T> result = database.query(modelClass, query);
        result.getCount();
        if (notificationUri != null) {
            result.registerContentObserver(observer);
            result.setNotificationUri(getContext().getContentResolver(), notificationUri);
        }
        return result;
    }

    @Override
    public void deliverResult(SquidCursor<T> result) {
        if (isReset()) {
            if (result != null) {
                result.close();
            }
            return;
        }
        SquidCursor<T> old = cursor;
        cursor = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
        if (old != null && old != result && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(SquidCursor<T> result) {
        if (result != null && !result.isClosed()) {
            result.close();
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
