package com.lorroza.android.squarespaceapi.responses;

import com.lorroza.android.squarespaceapi.model.MemberAccount;

/**
 * Reply of the authentication check: {"member": {...}}.
 */
public class CheckAuthenticationResponse {

    private MemberAccount member;

    public MemberAccount getMember() {
        return member;
    }
}
