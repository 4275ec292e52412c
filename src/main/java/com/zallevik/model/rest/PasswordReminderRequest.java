/*
 * Holds one email address, set only by the constructor, with no getter.
 */
package com.zallevik.model.rest;

public class PasswordReminderRequest {
    private String emailAddress;

    public PasswordReminderRequest(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
