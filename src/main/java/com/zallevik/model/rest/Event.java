package com.zallevik.model.rest;

/**
 * PostTask sends and reads this under the key "event"; an empty id creates a new event.
 */
public class Event {
    private String id;
    private String type;
    private String title;
    private String notes;
    private String date;
    private String time;
    private String setlistId;

    public Event(String id, String type, String title, String notes, String date, String time, String setlistId) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.notes = notes;
        this.date = date;
        this.time = time;
        this.setlistId = setlistId;
    }
}
