/*
 * Holds one token string, read-only, with nothing here setting it.
 */
package com.zallevik.model.rest;

public class RegistrationResponse {
    private String token;

    public String getToken() {
        return token;
    }
}
