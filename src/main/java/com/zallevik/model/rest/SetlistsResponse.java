/*
 * Wraps a list of Setlist records in setlists; read-only.
 */
package com.zallevik.model.rest;

import com.zallevik.model.Setlist;

import java.util.List;

public class SetlistsResponse {
    private List<Setlist> setlists;

    public List<Setlist> getSetlists() {
        return setlists;
    }
}
