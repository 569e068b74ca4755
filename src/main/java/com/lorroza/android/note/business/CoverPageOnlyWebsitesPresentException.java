/*
 * Checked exception thrown when every site found for an account is a cover page.
 */
package com.lorroza.android.note.business;

public class CoverPageOnlyWebsitesPresentException extends Exception {

    public CoverPageOnlyWebsitesPresentException() { }

}
