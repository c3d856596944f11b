package me.welretor;

import android.content.Context;

import me.welretor.model.Admin;

/**
 * Gives the event the user has chosen.
 */
public class EventConfigManager {
    private static final EventConfigManager sInstance = new EventConfigManager();

    public static EventConfigManager getInstance(Context context) {
        return sInstance;
    }

    /**
     * The current event; an empty event (null id) before one is chosen.
     */
    public Admin getEventConfig() {
        Admin event = StateManager.getCurrentEvent(WelreTorApplication.getInstance());
        return event == null ? new Admin() : event;
    }
}
