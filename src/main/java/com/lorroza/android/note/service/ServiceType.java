/*
 * Lists the five kinds of destination. Each has a lowercase value used in preference keys and
 * parsed back by ServiceDepot after upper-casing, plus a display name used in messages and
 * tracking.
 */
package com.lorroza.android.note.service;

public enum ServiceType {
    SQUARESPACE("squarespace"), DROPBOX("dropbox"), EMAIL("email"), EVERNOTE("evernote"), GOOGLEDRIVE(
            "googledrive");

    private String value;

    private ServiceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The default branch cannot be reached for the five constants declared above.
     */
    public String getTextRepresentation() {
        switch(this) {
            case SQUARESPACE:
                return "Squarespace";
            case DROPBOX:
                return "Dropbox";
            case EMAIL:
                return "Email";
            case EVERNOTE:
                return "Evernote";
            case GOOGLEDRIVE:
                return "Google Drive";
            default:
                throw new IllegalStateException("Unknown servicetype");
        }

    }

}
