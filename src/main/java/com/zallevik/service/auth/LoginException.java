/*
 * Checked exception whose only content is a caller-supplied error message.
 */
package com.zallevik.service.auth;

public class LoginException extends Exception {

    public LoginException(String errorMessage) {
        super(errorMessage);
    }
}
