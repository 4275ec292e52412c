/*
 * Read-only setlist with id, title and ordered entries; toString returns the title alone, so any
 * view that renders it through toString shows just the title.
 */
package com.zallevik.model;

import java.util.List;

public class Setlist {
    private long id;
    private String title;
    private List<SetlistEntry> entries;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<SetlistEntry> getEntries() {
        return entries;
    }

    /**
     * The event form's setlist spinner shows this.
     */
    @Override
    public String toString() {
        return title;
    }
}
