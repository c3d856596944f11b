package me.welretor.analytics;

import android.content.Context;

/**
 * Tracks usage sessions: one starts when the app comes to the screen and ends when it leaves it
 * or the user switches events.
 */
public class MetricSessionHandler {
    private static MetricSessionHandler sInstance;

    /**
     * Start time of the running session, 0 when none runs.
     */
    private long mSessionStart;

    public static synchronized MetricSessionHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MetricSessionHandler();
        }
        return sInstance;
    }

    public void startSession() {
        mSessionStart = System.currentTimeMillis();
        MetricBuilder.create().setMetricType("session").setIdentifier("sessionStart").track();
    }

    /**
     * Ends the running session, if any; inBackground tells whether the app left the screen.
     */
    public void endSession(boolean inBackground) {
        if (mSessionStart != 0) {
            MetricBuilder.create().setMetricType("session").setIdentifier("sessionEnd")
                    .addMetadata("Duration", System.currentTimeMillis() - mSessionStart)
                    .addMetadata("Background", inBackground)
                    .track();
            mSessionStart = 0;
        }
    }

    public void onAppInBackGround() {
        endSession(true);
    }

    public void onAppReturnedToForeground() {
        if (mSessionStart == 0) {
            startSession();
        }
    }
}
