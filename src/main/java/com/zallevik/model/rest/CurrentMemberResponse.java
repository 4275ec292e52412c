/*
 * Wraps one Member in its member field; read-only.
 */
package com.zallevik.model.rest;

import com.zallevik.model.Member;

public class CurrentMemberResponse {
    private Member member;

    public Member getMember() {
        return member;
    }
}
