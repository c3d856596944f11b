package me.welretor.cache.service;

import android.content.Context;

/**
 * The local cache's graph singleton, bound by CacheModule; the cached rows themselves are written
 * by the fetchers and DAOs.
 */
public class CacheManager {

    public CacheManager(Context context) {
    }
}
