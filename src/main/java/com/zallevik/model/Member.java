/*
 * Read-only member record with id, name, email, early-adopter flag and band entries; each band
 * entry must be split at its pipe to get the title and URL apart.
 */
package com.zallevik.model;

import java.util.List;

public class Member {
    private long id;
    private String name;
    private String email;
    private boolean earlyAdopter;
    /**
     * Each entry is "Band Title|band-url".
     */
    private List<String> bandUrls;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEarlyAdopter() {
        return earlyAdopter;
    }

    public List<String> getBandUrls() {
        return bandUrls;
    }
}
