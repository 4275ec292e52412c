package com.zallevik.model;

import java.io.Serializable;

/**
 * Serializable because it is passed between activities as the "event" intent extra.
 */
public class Event implements Serializable {
    private long id;
    private String name;
    private String time;
    private String notes;
    /**
     * The setlist's id as text, or "" when the event has no setlist.
     */
    private String setlist;
    private String type;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getNotes() {
        return notes;
    }

    public String getSetlist() {
        return setlist;
    }

    public String getType() {
        return type;
    }
}
