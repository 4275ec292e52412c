package com.zallevik.model.rest;

import com.zallevik.model.ProfileImageFile;

import java.util.List;

/**
 * The getProfileImageFiles get REST call returns a JSON list wrapped in a files object.
 */
public class ProfileImageFilesResponse {
    /**
     * Filled from the JSON "files" member by field name; it is null when the key is missing.
     */
    private List<ProfileImageFile> files;

    public List<ProfileImageFile> getFiles() {
        return files;
    }

    public void setFiles(List<ProfileImageFile> files) {
        this.files = files;
    }
}
