package com.zallevik.rest;

import android.util.Pair;

/**
 * Handles the response from a REST or Http call done on an async task outside the UI thread.
 */
@FunctionalInterface
public interface ResponseHandler<T> {
    /**
     * This callback method should be implemented by the object (usually the activity) that spawns
     * the task. The Pair holds at most two entities, the object of Type T, and an error. If the
     * error exists, the object will be null and vice versa.
     */
    public void handleResponse(Pair<T, com.zallevik.model.rest.Error> response);
}
