/*
 * Sets up process-wide services when the app starts. These are a static handle to the application,
 * the dependency graph that fills @Inject fields, a counter of started activities, and the user
 * context cache seeded with the stored user. The signed-in user itself lives in StateManager; this
 * class only forwards reads and writes to it. After an event switch, a caller sets the changed
 * flag and then calls initialize to reload the cache.
 */
package me.welretor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import javax.inject.Inject;

import dagger.ObjectGraph;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.dao.AttendeeScanDAO;
import me.welretor.db.spec.AttendeeScan;
import me.welretor.job.ApiJobManager;
import me.welretor.job.AttendeeScanJob;
import me.welretor.model.User;
import me.welretor.module.ApiModule;
import me.welretor.module.AppModule;
import me.welretor.module.CacheModule;
import me.welretor.module.NetworkModule;

/**
 * Builds the object graph every injected class is filled from, and keeps the signed-in user.
 */
public class WelreTorApplication extends Application {
    /**
     * Assigned first in onCreate, so code that runs later, such as EventConfigManager, can reach
     * the application without being given a Context.
     */
    private static WelreTorApplication sInstance;

    private ObjectGraph mObjectGraph;
    private boolean mEventChanged;
    private int mStartedActivityCount;

    @Inject
    ApiJobManager mApiJobManager;

    public static WelreTorApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Must come before inject(this), which draws on this graph to fill mApiJobManager.
        mObjectGraph = ObjectGraph.create(new AppModule("config.properties", this), new CacheModule(this),
                new ApiModule(this), new NetworkModule(this));
        inject(this);
        registerActivityLifecycleCallbacks(new StartedActivityCounter());
        // Seeds the cache with whatever user was stored before the restart, possibly null.
        UserContextCacheImpl.getInstance().setUser(getUser(this));
    }

    public void inject(Object object) {
        mObjectGraph.inject(object);
    }

    /**
     * The user linked to the current event, or null.
     */
    public User getUser(Context context) {
        return StateManager.getUser(context);
    }

    public void setLoggedIn(Context context, User user, String passwordToken) {
        // The token is stored before the user; both writes use apply and are visible in memory at
        // once.
        StateManager.keepPasswordToken(context, passwordToken);
        StateManager.setUser(context, user);
    }

    public void setEventChanged(boolean eventChanged) {
        mEventChanged = eventChanged;
    }

    /**
     * After an event switch, loads the user context of the user linked to the new event.
     */
    public void initialize() {
        // The flag is not cleared here, so it stays true for later calls until
        // setEventChanged(false).
        if (mEventChanged) {
            UserContextCacheImpl.getInstance().setUser(getUser(this));
        }
    }

    /**
     * Queues the attendee scans not yet sent to the server again.
     */
    public void syncLeads() {
        // A single background job sends every unsynced scan in turn. Each AttendeeScanJob runs
        // inline on that job's thread rather than being queued separately.
        mApiJobManager.addJobInBackground(new Runnable() {
            @Override
            public void run() {
                for (AttendeeScan scan : new AttendeeScanDAO().getUnsyncedScans()) {
                    new AttendeeScanJob(scan.getSessionId(), scan.getScannedUserId(), scan.getScannedData(),
                            scan.getEventId(), scan.getSyncId(), scan.getCreatedAt()).run();
                }
            }
        });
    }

    /**
     * The number of the app's activities between onStart and onStop.
     */
    public int getStartedActivityCount() {
        // 0 means no activity of the app is currently started, for example once the last one has
        // passed onStop.
        return mStartedActivityCount;
    }

    private class StartedActivityCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            // Lifecycle callbacks arrive on the main thread, so the count is only ever changed
            // from one thread.
            mStartedActivityCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStartedActivityCount--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
