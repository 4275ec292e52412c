/*
 * Wraps a list of Member records in members; read-only.
 */
package com.zallevik.model.rest;

import com.zallevik.model.Member;

import java.util.List;

public class OtherMembersResponse {
    private List<Member> members;

    public List<Member> getMembers() {
        return members;
    }
}
