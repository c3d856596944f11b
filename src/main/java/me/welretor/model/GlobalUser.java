package me.welretor.model;

/**
 * The account signed in across events; token authorises calls made before an event is linked.
 */
public class GlobalUser {
    private String id;
    private String userName;
    private String emailAddress;
    private String token;

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getToken() {
        return token;
    }
}
