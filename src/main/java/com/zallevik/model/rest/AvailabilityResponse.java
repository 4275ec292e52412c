package com.zallevik.model.rest;

import com.zallevik.model.MemberAvailability;

import java.util.List;

/**
 * The getAvailability get REST call returns a JSON list wrapped in an availability object.
 */
public class AvailabilityResponse {
    /**
     * Gson fills this by field name, so renaming it breaks parsing; it stays null when the key is
     * absent.
     */
    private List<MemberAvailability> availability;

    public List<MemberAvailability> getAvailability() {
        return availability;
    }

    public void setAvailability(List<MemberAvailability> availability) {
        this.availability = availability;
    }
}
