/*
 * Callbacks the login flow fires for page loading, retrieved code and token, back navigation and
 * errors.
 */
package com.lorroza.android.oauth

interface OAuthFlowListener {

    fun onLoginStart()

    fun onWebViewLoading()

    fun onWebViewLoaded()

    fun onCodeRetrieved()

    fun onTokenRetrieved(token: String)

    fun onNavigationBack()

    fun onError(exception: Exception)

    fun onAuthFlowStopped()

}
