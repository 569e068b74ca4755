package com.lorroza.android.squarespaceapi.responses;

import com.lorroza.android.squarespaceapi.model.MemberAccount;

/**
 * Reply of the email and password login: {"account": {...}, "secureauthtoken": "..."}.
 */
public class LoginResponse {

    private MemberAccount account;
    private String secureauthtoken;

    public MemberAccount getAccount() {
        return account;
    }

    public String getSecureauthtoken() {
        return secureauthtoken;
    }
}
