/*
 * Retrofit endpoints for the login OAuth provider. getToken trades a code for a token and sends an
 * Authorization header. The other endpoint trades an older secure token for a new one. OAuthClient
 * builds both JSON bodies.
 */
package com.lorroza.android.oauth.api

import com.lorroza.android.oauth.api.models.SentinelCodeResponse
import com.lorroza.android.oauth.api.models.TokenExchangeResponse
import com.lorroza.android.squarespaceapi.SquarespaceAuthException
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface OAuthApi {
	@POST("/api/1/login/oauth/provider/tokens")
	@Throws(SquarespaceAuthException::class)
	fun getToken(@Header("Authorization") auth: String, @Body body: RequestBody): Call<SentinelCodeResponse>

	/**
	 * Unlike getToken, this sends no Authorization header, because the client id goes in the body.
	 */
	@POST("/api/1/login/oauth/provider/tokens/old-for-new")
	fun exchangeSecureTokenForOAuthToken(@Body body: RequestBody): Call<TokenExchangeResponse>
}
