/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorroza.android.squarespaceapi;

public class Permission {
}
