/*
 * Pairs one date with its list of events, both read-only here.
 */
package com.zallevik.model;

import java.util.Date;
import java.util.List;

public class EventDate {
    private Date date;
    private List<Event> events;

    public Date getDate() {
        return date;
    }

    public List<Event> getEvents() {
        return events;
    }
}
