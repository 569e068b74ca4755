package com.lorroza.android.oauth.utils

import android.support.annotation.VisibleForTesting

import com.lorroza.android.commons.util.Logger
import com.lorroza.android.oauth.api.OAuthClient
import com.lorroza.android.squarespaceapi.ClientDepot

import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * This class exist only to allow OAuth tokens to be retrieved for old auth token methodologies.

 * @param clientDepot,                 for interacting with Retrofit and other libs
 * *
 * @param clientId,                    id unique to this application
 * *
 * @param memberAccountId,             unique id to this account (akin to a username)
 */
internal class OAuthMigrationHelper(private val clientDepot: ClientDepot,
                           private val clientId: String,
                           private val memberAccountId: String?) {

    companion object {
        private val LOG = Logger(OAuthMigrationHelper::class.java)
    }

    /**
     * Both an account id and an old token are required; every call records a check event.
     */
    fun isMigrationNeeded(): Boolean {
        MigrationTracker.trackCheck()
        val secureAuthToken = clientDepot.oldAuthToken
        return memberAccountId != null && secureAuthToken != null
    }

    /**
     * Exchanges old secureToken for brand new OAuth one and sets auth token to be this new one

     * @return true if we just migrated to a new auth token, false if not
     * *
     * @throws Exception if exchange failed for any reason
     */
    @VisibleForTesting
    @Throws(Exception::class)
    fun migrateToOAuthToken(): Boolean {
        // Runs the check again, so one migration logs check then start; the !! below rely on it.
        if (!isMigrationNeeded()) return false
        MigrationTracker.trackStart()
        val secureAuthToken = clientDepot.oldAuthToken!!
        val client = getOAuthClient()
        val authTokenResponse = client.exchangeSecureTokenForOAuthToken(clientId, memberAccountId!!, secureAuthToken)
        // The registered token is replaced only after the exchange returns; a null response throws
        // before success is tracked.
        clientDepot.registerAuthToken(authTokenResponse!!.token)
        MigrationTracker.trackSuccess()
        return true
    }

    @VisibleForTesting
    fun getOAuthClient(): OAuthClient {
        val retrofitter = clientDepot.getRetrofitter()
        return OAuthClient(retrofitter)
    }

    /**
     * Work runs on the io scheduler and results arrive on the main thread; errors are logged and
     * tracked, then still delivered to the subscriber.
     */
    fun migrateToOAuthTokenAsync(): Single<Boolean> {
        return Single.fromCallable<Boolean> { this.migrateToOAuthToken() }
                .doOnError { throwable ->
                    LOG.error("Intercepted error in exchange token", throwable)
                    MigrationTracker.trackError(throwable?.message)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
    }
}
