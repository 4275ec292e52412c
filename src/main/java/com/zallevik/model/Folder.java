package com.zallevik.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Not read from JSON: FilesService groups the band's files into one folder per month.
 */
public class Folder {
    private String name;
    private List<File> files = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<File> getFiles() {
        return files;
    }

    public void addFile(File file) {
        files.add(file);
    }
}
