/*
 * Request body that nests a setlist id and a song id in one setlistEntry object; sent through
 * PostTask, it goes under the key addSetlistEntryRequest.
 */
package com.zallevik.model.rest;

public class AddSetlistEntryRequest {
    private SetlistEntry setlistEntry;

    public AddSetlistEntryRequest(long setlistId, long songId) {
        this.setlistEntry = new SetlistEntry(setlistId, songId);
    }

    class SetlistEntry {
        private long setlistId;
        private long songId;

        public SetlistEntry(long setlistId, long songId) {
            this.setlistId = setlistId;
            this.songId = songId;
        }
    }
}
