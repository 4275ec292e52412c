package com.zallevik.model.rest;

import com.zallevik.model.SetlistEntry;

/**
 * The addSetlistEntry post REST call returns a setlistEntry JSON object.
 */
public class AddSetlistEntryResponse {
    /**
     * PostTask reads this object from the response key "addSetlistEntryResponse", so the field
     * name must match the JSON member name.
     */
    private SetlistEntry setlistEntry;

    public SetlistEntry getSetlistEntry() {
        return setlistEntry;
    }

    public void setSetlistEntry(SetlistEntry setlistEntry) {
        this.setlistEntry = setlistEntry;
    }
}
