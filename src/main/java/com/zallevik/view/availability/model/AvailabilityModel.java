/*
 * Keeps a list of members, a list of AvailabilityMonth entries and a string-keyed map of maps.
 * Only the month list is exposed, and the private lookup searches it.
 */
package com.zallevik.view.availability.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvailabilityModel {

    List<AvailabilityMonth.Member> members = new ArrayList<>();
    List<AvailabilityMonth> availabilityMonths = new ArrayList<>();
    Map<String, Map<String, String>> daysMap = new HashMap<>();

    public List<AvailabilityMonth> getAvailabilityMonths() {
        return availabilityMonths;
    }

    /**
     * Exact string match on the month label; returns the first match, or null when none matches.
     */
    private AvailabilityMonth getAvailabilityMonth(String monthNameAndYear) {
        for (AvailabilityMonth month : availabilityMonths) {
            if (month.getMonthNameAndYear().equals(monthNameAndYear)) {
                return month;
            }
        }
        return null;
    }

}
