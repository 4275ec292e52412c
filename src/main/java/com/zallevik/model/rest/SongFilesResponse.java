package com.zallevik.model.rest;

import com.zallevik.model.SongFile;

import java.util.List;

/**
 * The getSongFiles get REST call returns a JSON list wrapped in a files object.
 */
public class SongFilesResponse {
    /**
     * The field name must stay "files" to match the JSON member.
     */
    private List<SongFile> files;

    public List<SongFile> getFiles() {
        return files;
    }

    public void setFiles(List<SongFile> files) {
        this.files = files;
    }
}
