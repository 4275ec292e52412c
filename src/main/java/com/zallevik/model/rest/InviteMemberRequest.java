/*
 * Name and email pair set once by the constructor, with no getters.
 */
package com.zallevik.model.rest;

public class InviteMemberRequest {
    private String name;
    private String email;

    public InviteMemberRequest(String name, String email) {
        this.name = name;
        this.email = email;
    }
}
