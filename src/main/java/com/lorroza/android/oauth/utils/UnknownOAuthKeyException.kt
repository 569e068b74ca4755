/*
 * Exception whose message is the key string given to the constructor.
 */
package com.lorroza.android.oauth.utils

internal class UnknownOAuthKeyException(key: String) : Exception(key)
