/*
 * Holds a first and last name, both set once by the constructor, exposed by no getter.
 */
package com.zallevik.model.rest;

public class UpdateProfileRequest {
    private String firstName;
    private String lastName;

    public UpdateProfileRequest(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
