/*
 * Wraps a list of Song records in songs; read-only.
 */
package com.zallevik.model.rest;

import com.zallevik.model.Song;

import java.util.List;

public class SongsResponse {
    private List<Song> songs;

    public List<Song> getSongs() {
        return songs;
    }
}
