package com.lorroza.android.squarespaceapi.model;

/**
 * A member's role on a website, as the number the websites request filters on.
 */
public class WebsiteRole {

    private int role;

    public int getRole() {
        return role;
    }
}
