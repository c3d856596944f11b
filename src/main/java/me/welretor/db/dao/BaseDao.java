package me.welretor.db.dao;

import android.content.Context;

import java.util.List;

import me.welretor.model.BaseModel;

/**
 * Base of the data access classes; type() names the data dump part a DAO caches.
 */
public abstract class BaseDao {

    /**
     * Stores the given rows locally; nothing by default.
     */
    public void cacheAll(Context context, List<? extends BaseModel> data, Object... args) throws Exception {
    }

    public abstract String type();
}
