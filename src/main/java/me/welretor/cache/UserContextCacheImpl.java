package me.welretor.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welretor.model.User;

/**
 * Holds the user linked to the current event; initialized once a user is set.
 */
public class UserContextCacheImpl implements UserContextCache {
    private static final UserContextCacheImpl sInstance = new UserContextCacheImpl();

    private final List<UserContextCacheListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile User mUser;

    public static UserContextCacheImpl getInstance() {
        return sInstance;
    }

    @Override
    public boolean isInitialized() {
        return mUser != null;
    }

    /**
     * Replaces the user (null when nobody is signed in) and tells the listeners on the main thread.
     */
    public void setUser(User user) {
        mUser = user;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (UserContextCacheListener listener : mListeners) {
                    listener.userContextCacheUpdated();
                }
            }
        });
    }

    public void addListener(UserContextCacheListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(UserContextCacheListener listener) {
        mListeners.remove(listener);
    }
}
