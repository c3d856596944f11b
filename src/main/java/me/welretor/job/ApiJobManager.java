package me.welretor.job;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the queued jobs off the main thread, one after another in the order they were added.
 */
public class ApiJobManager {
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public void addJobInBackground(Runnable job) {
        mExecutor.execute(job);
    }
}
