package me.welretor.model;

/**
 * The signed-in user's settings as the server sends them; kept by StateManager.
 */
public class CurrentUserSettings {
    private String userId;
}
