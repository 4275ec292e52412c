/*
 * Read-only record tying a member email to an image URL and numeric timestamp.
 */
package com.zallevik.model;

public class ProfileImageFile {
    private String email;
    private long timestamp;
    private String url;

    public String getEmail() {
        return email;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }
}
