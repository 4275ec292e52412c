/*
 * Plain mutable containers for one month of the availability grid. Member emails link the member
 * list to each Day's map, so a member's cell is found by looking up that email in the Day. The
 * getters hand back the live collections, so callers can fill them in place, while setMembers and
 * setDays swap in whole new ones.
 */
package com.zallevik.view.availability.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One month of the availability table: its label, the band's members and its days keyed from 0
 * (the 1st).
 */
public class AvailabilityMonth {

    private String monthNameAndYear;
    private List<Member> members = new ArrayList<>();
    /**
     * Keys are zero-based day offsets, so the 15th is key 14; a HashMap keeps no order, so days
     * must be read by key from 0 upward to list them in date order.
     */
    private Map<Integer, Day> days = new HashMap<>();

    public AvailabilityMonth(String monthNameAndYear) {
        this.monthNameAndYear = monthNameAndYear;
    }

    public String getMonthNameAndYear() {
        return monthNameAndYear;
    }

    public List<Member> getMembers() {
        return members;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    public void setMembers(List<Member> members) {
        this.members = members;
    }

    public Map<Integer, Day> getDays() {
        return days;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show here.
     */
    public void setDays(Map<Integer, Day> days) {
        this.days = days;
    }

    /**
     * One member column, matched to each Day's entries by email.
     */
    public static class Member {

        private String email;
        private String name;

        public Member(String email, String name) {
            this.email = email;
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public String getName() {
            return name;
        }
    }

    public static class Day {

        private String dateString;
        private String dayName;
        private String dayNumber;
        private boolean weekend;
        /**
         * Member email to "available" or "unavailable"; a member without an entry is unknown.
         */
        private Map<String, String> memberAvailabilities = new HashMap<>();

        public String getDateString() {
            return dateString;
        }

        public void setDateString(String dateString) {
            this.dateString = dateString;
        }

        public String getDayName() {
            return dayName;
        }

        public void setDayName(String dayName) {
            this.dayName = dayName;
        }

        public String getDayNumber() {
            return dayNumber;
        }

        public void setDayNumber(String dayNumber) {
            this.dayNumber = dayNumber;
        }

        public boolean isWeekend() {
            return weekend;
        }

        /**
         * Stored as given; nothing here derives it from the date.
         */
        public void setWeekend(boolean weekend) {
            this.weekend = weekend;
        }

        /**
         * A second call for the same email overwrites the first answer, since map keys are unique.
         */
        public void setMemberAvailability(String email, String availability) {
            memberAvailabilities.put(email, availability);
        }

        public Map<String, String> getMemberAvailabilities() {
            return memberAvailabilities;
        }
    }
}
