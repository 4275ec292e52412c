/*
 * Nests an availability status string inside an availability object; sent through PostTask, the
 * body becomes {"updateAvailabilityRequestWrapper":{"availability":{"status":...}}}.
 */
package com.zallevik.model.rest.wrappers;

public class UpdateAvailabilityRequestWrapper {
    private Availability availability;

    public UpdateAvailabilityRequestWrapper(String status) {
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
