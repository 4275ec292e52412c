/*
 * Read-only message with id, text, sender name and email, and timestamp; only the text can be
 * replaced in place. The timestamp must be parsed as a number before use as a date.
 */
package com.zallevik.model;

public class Message {
    private long id;
    private String text;
    private String name;
    private String email;
    /**
     * Epoch milliseconds as text.
     */
    private String timestamp;

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
