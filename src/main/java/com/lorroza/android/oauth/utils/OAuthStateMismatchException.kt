package com.lorroza.android.oauth.utils

/**
 * The state returned with the authorization code is not the one this login attempt sent.
 */
class OAuthStateMismatchException : Exception("OAuth state mismatch")
