package com.zallevik.model.rest;

/**
 * The body of a failed call, read from its "error" member.
 */
public class Error {
    private String code;
    private String message;

    public Error(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
