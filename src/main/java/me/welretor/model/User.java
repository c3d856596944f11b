/*
 * Serializable profile of an event user with getters and setters for most fields. emailAddress and
 * passwordToken have no setter, so apart from the factory, which sets the email, nothing in this
 * class writes them.
 */
package me.welretor.model;

import java.io.Serializable;

/**
 * A user of one event; passwordToken is set only on the user returned when linking to an event.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userId;
    private String firstName;
    private String lastName;
    private String title;
    private String company;
    private String imageUrl;
    private String emailAddress;
    private String passwordToken;

    /**
     * Fills only the five fields a circular person view needs; title, company and passwordToken
     * stay null.
     */
    public static User createUserForCircularPersonView(String userId, String firstName, String lastName, String imageUrl, String emailAddress) {
        User user = new User();
        user.userId = userId;
        user.firstName = firstName;
        user.lastName = lastName;
        user.imageUrl = imageUrl;
        user.emailAddress = emailAddress;
        return user;
    }

    /**
     * First and last name joined by a space; a missing part is left out.
     */
    public String getName() {
        // Each null part becomes empty, and trim drops the spare space. With a first name and a
        // null last name the result is the first name alone; with both null it is "". Surrounding
        // spaces in the names are trimmed too.
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPasswordToken() {
        return passwordToken;
    }
}
