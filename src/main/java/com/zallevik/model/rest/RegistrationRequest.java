/*
 * Holds band name, member name, email address and password, all set once by the constructor and
 * exposed by no getter.
 */
package com.zallevik.model.rest;

public class RegistrationRequest {
    private String bandName;
    private String memberName;
    private String emailAddress;
    private String password;

    public RegistrationRequest(String bandName, String memberName, String emailAddress, String password) {
        this.bandName = bandName;
        this.memberName = memberName;
        this.emailAddress = emailAddress;
        this.password = password;
    }
}
