/*
 * Holds one token string, read-only, with nothing here setting it.
 */
package com.zallevik.model;

public class AuthenticationResponse {
    private String token;

    public String getToken() {
        return token;
    }
}
