package me.welretor.cache;

/**
 * The signed-in user's context for the current event.
 */
public interface UserContextCache {

    boolean isInitialized();
}
