/*
 * Checked exception that carries either a plain message or a REST error object, whose message
 * becomes the exception message.
 */
package com.zallevik.service.exceptions;

import com.zallevik.model.rest.Error;

public class RestException extends Exception {

    private Error error;

    public RestException(String message) {
        super(message);
    }

    public RestException(Error error) {
        super(error.getMessage());
        this.error = error;
    }

    /**
     * True only when built from an error object, since the message-only constructor leaves it
     * null.
     */
    public boolean hasError() {
        return error != null;
    }


}
