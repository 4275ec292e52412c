package com.zallevik.model.rest;

public class AddSongRequest {
    private Song song;

    /**
     * The name is sent as the song's "name" member, nested inside "song".
     */
    public AddSongRequest(String name) {
        this.song = new Song(name);
    }

    class Song {
        private String name;

        public Song(String name) {
            this.name = name;
        }
    }
}
