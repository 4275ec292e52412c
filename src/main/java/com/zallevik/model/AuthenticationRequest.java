/*
 * Email address and password pair, set only by the constructor, with no getters.
 */
package com.zallevik.model;

public class AuthenticationRequest {
    private String emailAddress;
    private String password;

    public AuthenticationRequest(String emailAddress, String password) {
        this.emailAddress = emailAddress;
        this.password = password;
    }
}
