/*
 * Plain holder for one device account shown on the account picker, filled through setters; every
 * field stays null until set. Email, both name parts and the picture uri have getters, while
 * company and title are only set.
 */
package me.welretor;

import android.net.Uri;

/**
 * An account found on the device, offered on the account picker; a null name part is absent.
 */
public class SigninAccount {
    private String email;
    private String firstName;
    private String lastName;
    private String company;
    private String title;
    private Uri profilePictureUri;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public void setCompany(String company) {
        this.company = company;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Uri getProfilePictureUri() {
        return profilePictureUri;
    }

    public void setProfilePictureUri(Uri profilePictureUri) {
        this.profilePictureUri = profilePictureUri;
    }
}
