/*
 * Request body that nests a title in a setlist object; getName returns that title.
 */
package com.zallevik.model.rest;

public class AddSetlistRequest {
    private Setlist setlist;

    public AddSetlistRequest(String title) {
        this.setlist = new Setlist(title);
    }

    class Setlist {
        private String title;

        public Setlist(String title) {
            this.title = title;
        }

        public String getName() {
            return title;
        }
    }
}
