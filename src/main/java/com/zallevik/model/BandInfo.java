/*
 * Read-only name and URL pair; nothing here sets either field.
 */
package com.zallevik.model;

public class BandInfo {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
