package me.welretor.cache;

public interface UserContextCacheListener {

    /**
     * Called on the main thread after the user context changed.
     */
    void userContextCacheUpdated();
}
