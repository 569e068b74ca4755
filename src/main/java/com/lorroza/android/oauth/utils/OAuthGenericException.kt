/*
 * Exception for OAuth failures, created with no message or cause.
 */
package com.lorroza.android.oauth.utils

internal class OAuthGenericException : Exception()
