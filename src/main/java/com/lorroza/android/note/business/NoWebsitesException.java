/*
 * Checked exception thrown when a login yields no sites, or no blogs to import.
 */
package com.lorroza.android.note.business;

public class NoWebsitesException extends Exception {

    public NoWebsitesException() { }

}
