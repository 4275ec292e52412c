/*
 * Read-only link between a setlist and a song by their ids, with the song's name carried beside
 * the song id.
 */
package com.zallevik.model;

public class SetlistEntry {
    private long id;
    private long setlistId;
    private long songId;
    private String songName;

    public long getId() {
        return id;
    }

    public long getSetlistId() {
        return setlistId;
    }

    public long getSongId() {
        return songId;
    }

    public String getSongName() {
        return songName;
    }
}
