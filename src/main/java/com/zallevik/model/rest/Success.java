package com.zallevik.model.rest;

/**
 * PostTask reads this from the response key "success".
 */
public class Success {
    private String message;

    public String getMessage() {
        return message;
    }
}
