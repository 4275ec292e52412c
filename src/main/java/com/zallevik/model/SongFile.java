/*
 * Read-only record of an id, a URL and a numeric timestamp.
 */
package com.zallevik.model;

public class SongFile {
    private long id;
    private long timestamp;
    private String url;

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }
}
