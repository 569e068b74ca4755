/*
 * Runs an OAuth authorization-code login in a WebView-backed login view and turns the app-scheme
 * redirect into an access token. Construction installs a WebViewClient, a WebChromeClient and a
 * layout listener on the view, and the layout listener starts the flow when the view is shown.
 * startLoginFlow generates a fresh state, verifier and challenge, then loads the authorize URL.
 * Redirects caught in shouldOverrideUrlLoading go to handleRedirectUrl, which reports back
 * navigation or checks the state and exchanges the code through OAuthClient. The callbacks share
 * the load and visibility flags, and irrecoverable errors restart the flow.
 */
package com.lorroza.android.oauth

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Message
import android.support.annotation.VisibleForTesting
import android.support.annotation.VisibleForTesting.PRIVATE
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.lorroza.android.commons.util.AppUtils
import com.lorroza.android.commons.util.Logger
import com.lorroza.android.oauth.api.OAuthClient
import com.lorroza.android.oauth.utils.CodeChallengeHelper
import com.lorroza.android.oauth.utils.OAuthStateMismatchException
import com.lorroza.android.oauth.utils.RandomStringGenerator
import com.lorroza.android.oauth.utils.UnknownOAuthKeyException
import com.lorroza.android.squarespaceapi.ClientDepot
import com.lorroza.android.tracker.Tracker
import com.lorroza.android.tracker.model.Event
import com.lorroza.android.ui.dialogs.StyledDialog
import com.lorroza.android.ui.dialogs.StyledDialogButton

import java.net.MalformedURLException
import java.io.UnsupportedEncodingException
import java.util.Locale

import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class OAuthLoginFlowManager(clientDepot: ClientDepot,
                            private val clientId: String,
                            private val loginView: OAuthLoginView,
                            private val oAuthFlowListener: OAuthFlowListener) {
    private val oAuthClient: OAuthClient
    /**
     * Set only by initializeLoadUrl; reading any of them before the first startLoginFlow throws.
     */
    private lateinit var codeVerifier: String
    private lateinit var codeChallenge: String
    private val serverUrl: String
    private val serverScheme: String
    private lateinit var oAuthUrl: String
    private lateinit var state: String
    /**
     * An override that arrives before the previous page finished marks a redirect, so its
     * onPageFinished does not report the page as loaded.
     */
    private var isRedirect = false
    private var isLoadingFinished = false
    /**
     * True only after a page finished without a redirect or fatal error; each page start or error
     * clears it.
     */
    private var isViewReady = false
    private var isFatalError = false
    private var shouldClearHistory = false
    /**
     * Visibility from the previous layout pass, so the layout listener reacts only to changes;
     * init starts it as GONE.
     */
    private var lastVisibility = 0

    private fun webViewLoadStatusAdapter(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (shouldClearHistory) { // only clear after the first load
                    shouldClearHistory = false
                    loginView.clearHistory()
                }
                if (!isRedirect && !isFatalError) {
                    isViewReady = true
                    oAuthFlowListener.onWebViewLoaded()
                }
                // The finished page ends the redirect, so the next override starts a fresh load.
                isRedirect = false
                isLoadingFinished = true
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                isViewReady = false
                // Only a failure of the authorize URL itself is fatal; other failing URLs still
                // reach onError. Each error overwrites the flag, so a later non-fatal error clears
                // an earlier fatal one.
                isFatalError = failingUrl != null && oAuthUrl == failingUrl
                val exception = Exception(description)
                oAuthFlowListener.onError(exception)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                isViewReady = false
                oAuthFlowListener.onWebViewLoading()
            }

            override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                // Example: after a finished page isLoadingFinished is true, so a link tap leaves
                // isRedirect false; a second override before onPageFinished finds it false and
                // marks a redirect.
                if (!isLoadingFinished) {
                    isRedirect = true
                }
                isLoadingFinished = false
                // True stops the WebView loading the URL, which handleRedirectUrl returns for
                // app-scheme URLs; a null URL is left to the WebView.
                return url?.let {
                    Uri.parse(url).let {
                        handleRedirectUrl(it)
                    }
                } ?: false
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (!isLoadingFinished) {
                    isRedirect = true
                }
                isLoadingFinished = false
                return request?.url?.let {
                    handleRedirectUrl(it)
                } ?: false
            }
        }
    }

    private fun webViewClientAlertAdapter(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onJsAlert(view: WebView, url: String,
                                   message: String, result: JsResult): Boolean {
                // Confirming the JsResult on OK lets the page's script continue, and returning
                // true tells the WebView the alert is handled.
                StyledDialog.Builder.newBuilder().withContext(view.context)
                        .withMessage(message)
                        .withRightButton(StyledDialogButton.Builder.newBuilder(view.context
                                .getString(R.string.oauth_flow_dialog_okay))
                                .setOnClickListener(object : StyledDialog.OnClickListener {
                                    override fun onClick(dialog: StyledDialog) {
                                        dialog.cancel()
                                        result.confirm()
                                    }
                                })
                                .build()).build().show()

                track(TRACK_ERROR, message)

                return true
            }

            @Suppress("OverridingDeprecatedMember")
            override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
                LOG.info(message)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                LOG.info(consoleMessage?.message())
                return true
            }

            /**
             * Opens the link under the last hit test in an external activity; returning false
             * means no new window is created. A missing hit-test result fails the non-null
             * assertion and is logged and tracked in the catch.
             */
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                try {
                    var external = false
                    view!!.hitTestResult.extra!!.let {
                        val context = view.context
                        (Intent(Intent.ACTION_VIEW, Uri.parse(it))).run {
                            if (AppUtils.isIntentAvailable(context, this)) {
                                external = true
                                context.startActivity(this)
                            } else {
                                getOpenBrowserError(context).show()
                            }
                        }
                        if (external) {
                            track(TRACK_EXTERNAL, it)
                        } else {
                            track(TRACK_ERROR, "Help: browser not available")
                        }
                    }
                } catch (e: Exception) {
                    LOG.error("Error opening help link in a separate browser", e)
                    track(TRACK_ERROR, "Help: exception opening browser")
                }
                return false
            }

            private fun getOpenBrowserError(context: Context): Toast {
                return Toast.makeText(context,
                        context.getString(R.string.oauth_string_browser_not_installed),
                        Toast.LENGTH_LONG)
            }

            /**
             * Tracker failures are only logged, so they never escape into WebView callbacks.
             */
            private fun track(eventName: String, message: String) {
                try {
                    Tracker.track(Event.Builder()
                            .name(eventName)
                            .addEventAttribute("message", message)
                            .build())
                } catch (e: Exception) {
                    LOG.error("Error tracking login-error with message: $message", e)
                }
            }
        }
    }

    /**
     * Order matters: the verifier embeds the state, the challenge is derived from the verifier,
     * and the URL needs both. Each call replaces all four values, so a redirect carrying an
     * earlier state fails the state check.
     */
    private fun initializeLoadUrl() {
        state = generateStateVar()
        codeVerifier = generateCodeVerifier(state)
        codeChallenge = generateCodeChallenge(codeVerifier)
        oAuthUrl = getOAuthUrl(serverScheme, serverUrl, clientId, state, codeChallenge)
    }

    /**
     * Clears the ready and fatal flags and arms the history clear, so the first finished page
     * drops pages from earlier attempts.
     */
    fun startLoginFlow() {
        LOG.debug("start load")
        initializeLoadUrl()
        isViewReady = false
        isFatalError = false
        shouldClearHistory = true
        loginView.init()
        loginView.loadUrl(oAuthUrl)
    }

    @VisibleForTesting(otherwise = PRIVATE)
    fun handleRedirectUrl(uri: Uri): Boolean {
        return try {
            if (REDIRECT_SCHEMA == uri.scheme && REDIRECT_HOST == uri.host) {
                uri.path.let {
                    when (it) {
                        REDIRECT_KEY_CODE -> {
                            extractTokenAndRetrieveAccessToken(uri)
                            return true
                        }

                        REDIRECT_KEY_BACK -> {
                            oAuthFlowListener.onNavigationBack()
                            return true
                        }

                        else -> {}
                    }
                }

                LOG.error("Incorrect key found: ${uri.path}")
                onIrrecoverableError(UnknownOAuthKeyException(uri.path.toString()))
                true
            } else {
                false
            }
        } catch (e: Exception) {
            LOG.error("Error parsing redirect url", e)
            onIrrecoverableError(e)
            true
        }
    }

    /**
     * After reporting, a new attempt with a new state sends the view back to a fresh authorize
     * page.
     */
    private fun onIrrecoverableError(e: Exception) {
        LOG.error("Irrecoverable error", e)
        oAuthFlowListener.onError(e)
        startLoginFlow()
    }

    @Throws(
            MalformedURLException::class,
            UnsupportedEncodingException::class,
            OAuthStateMismatchException::class)
    @VisibleForTesting(otherwise = PRIVATE)
    fun extractTokenAndRetrieveAccessToken(uri: Uri) {
        val authorizationCode = uri.getQueryParameter("code")
        val stateFromQuery = uri.getQueryParameter("state")

        if (state != stateFromQuery) {
            throw OAuthStateMismatchException()
        }
        oAuthFlowListener.onCodeRetrieved()
        val onLoginSingle = Single.fromCallable {
            oAuthClient.login(authorizationCode!!, OAUTH_REDIRECT_URI,
                    codeVerifier, clientId)
        }
        onLoginSingle.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sentinelCodeResponse ->
                    oAuthFlowListener.onTokenRetrieved(sentinelCodeResponse!!.token)
                }, { throwable ->
                    onIrrecoverableError(Exception(throwable))
                })
    }

    companion object {

        private val LOG = Logger(OAuthLoginFlowManager::class.java)
        /**
         * OAUTH_REDIRECT_URI joins this scheme, host and the /connect path, so the server's
         * redirect lands in the code branch of handleRedirectUrl.
         */
        private const val REDIRECT_SCHEMA = "squarespace-mobile"
        private const val REDIRECT_HOST = "oauth"
        private const val REDIRECT_KEY_CODE = "/connect"
        private const val REDIRECT_KEY_BACK = "/back"
        private const val TRACK_ERROR = "oauth_error"
        private const val TRACK_EXTERNAL = "oauth_external"
        private const val MIN_STATE_LEN = 64
        private const val CODE_VERIFIER_LEN = 128
        private const val OAUTH_REDIRECT_URI = "squarespace-mobile://oauth/connect"
        private const val OAUTH_URL_PATH = "api/1/login/oauth/provider/authorize"

        @VisibleForTesting(otherwise = PRIVATE)
        fun generateCodeChallenge(codeVerifier: String): String {
            return CodeChallengeHelper.s256(codeVerifier)
        }

        @VisibleForTesting(otherwise = PRIVATE)
        fun generateStateVar(): String {
            return RandomStringGenerator(MIN_STATE_LEN).nextString()
        }

        @VisibleForTesting(otherwise = PRIVATE)
        fun generateCodeVerifier(state: String): String {
            // The verifier is the state, an equals sign, then a random string from a generator
            // built with CODE_VERIFIER_LEN.
            return "$state=${RandomStringGenerator(CODE_VERIFIER_LEN).nextString()}"
        }

        private const val OAUTH_URL_FORMAT = "%s://login.%s/%s?client_id=%s&redirect_uri=%s&state=%s&code_challenge=%s"

        @VisibleForTesting(otherwise = PRIVATE)
        fun getOAuthUrl(serverScheme: String, serverUrl: String,
                        clientId: String, state: String, codeChallenge: String): String {
            return String.format(Locale.ENGLISH, OAUTH_URL_FORMAT,
                    serverScheme, serverUrl, OAUTH_URL_PATH,
                    clientId, OAUTH_REDIRECT_URI, state, codeChallenge)
        }
    }

    /**
     * Setting isLoadingFinished lets the first layout pass start the flow; no page is loaded here,
     * only onLoginStart is reported and the clients and layout listener installed.
     */
    init {
        val retrofitter = clientDepot.retrofitter
        oAuthClient = OAuthClient(retrofitter)
        serverUrl = clientDepot.hostUrl
        serverScheme = clientDepot.hostScheme
        isLoadingFinished = true
        shouldClearHistory = true
        lastVisibility = View.GONE
        oAuthFlowListener.onLoginStart()
        loginView.webViewClient = webViewLoadStatusAdapter()
        loginView.webChromeClient = webViewClientAlertAdapter()
        loginView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Trace: the view turning visible from GONE with no ready page and nothing loading
                // starts the flow; showing it after a finished, non-fatal load reports loaded
                // again; hiding a visible view restarts the flow so the next showing has a fresh
                // state.
                if (loginView.visibility != lastVisibility) {
                    if (!isViewReady && isLoadingFinished && lastVisibility == View.GONE) {
                        startLoginFlow()
                    } else if (loginView.visibility == View.VISIBLE && isLoadingFinished && !isFatalError) {
                        oAuthFlowListener.onWebViewLoaded()
                    } else if (lastVisibility == View.VISIBLE
                            && loginView.visibility == View.GONE) {
                        startLoginFlow()
                    }
                    lastVisibility = loginView.visibility
                }
            }
        })
    }
}
