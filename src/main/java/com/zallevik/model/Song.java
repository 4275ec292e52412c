/*
 * Read-only song record holding an id and a name.
 */
package com.zallevik.model;

public class Song {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
