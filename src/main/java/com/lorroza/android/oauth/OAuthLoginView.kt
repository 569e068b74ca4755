/*
 * A WebView for an OAuth login page that, whichever constructor builds it, runs init to turn on
 * JavaScript and multiple windows, stop cache use, and clear cache, history and cookies, so a new
 * view starts without state from an earlier session.
 */
package com.lorroza.android.oauth

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

class OAuthLoginView : WebView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean) : super(context, attrs, defStyleAttr, privateBrowsing) {
        init()
    }

    /**
     * Each constructor calls this after the WebView super constructor has run, so settings exists
     * by then. The cookie wipe goes through the app-wide CookieManager, so it clears cookies for
     * every WebView, not just this one.
     */
    @SuppressLint("SetJavaScriptEnabled")
    internal fun init() {
        // Enable javascript.
        settings.javaScriptEnabled = true

        // Allow creation of new windows.
        settings.setSupportMultipleWindows(true)

        // Disable caching.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        clearCache(true)
        clearHistory()
        // Clear any cookies stored.
        CookieManager.getInstance().removeAllCookies { }
    }
}
