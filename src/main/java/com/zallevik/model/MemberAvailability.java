/*
 * One member's availability: email, name, and two arrays of date strings; a date found in neither
 * array has no stated answer.
 */
package com.zallevik.model;

public class MemberAvailability {
    private String email;
    private String name;
    /**
     * Dates as yyyy-MM-dd strings.
     */
    private String[] available;
    private String[] unavailable;

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String[] getAvailable() {
        return available;
    }

    public String[] getUnavailable() {
        return unavailable;
    }
}
