/*
 * Holds an availability status nested in an availability object, built either from a status string
 * or by Gson. Used as a PostTask response class, it is read from the reply member named
 * updateAvailabilityResponseWrapper.
 */
package com.zallevik.model.rest.wrappers;

/**
 * The updateAvailability response returns an availability JSON object.
 */
public class UpdateAvailabilityResponseWrapper {
    private Availability availability;

    public UpdateAvailabilityResponseWrapper(String status) {
        this.availability = new Availability(status);
    }

    public Availability getAvailability() {
        return availability;
    }

    class Availability {
        private String status;

        public Availability(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }
}
