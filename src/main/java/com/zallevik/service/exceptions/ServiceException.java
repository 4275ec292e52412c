package com.zallevik.service.exceptions;

/**
 * Thrown by the services when a call does not answer 200; the message is the response body.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
