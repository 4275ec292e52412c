package com.zallevik.model.rest;

/**
 * PostTask sends and reads this under the key "band"; a new band is sent with its name only.
 */
public class Band {
    private String name;
    private String url;

    public Band(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }
}
