/*
 * Wraps the OAuthApi that a SquarespaceClient gives back for the "login" name, with two blocking
 * calls. Each builds its request model, turns it into JSON with Gson, runs the call through
 * SquarespaceClient.hitApi and returns the parsed body. login sends the code, redirect URI and
 * code verifier with a Basic header. The exchange sends the client id, account id and secure token
 * in the body alone.
 */
package com.lorroza.android.oauth.api

import android.util.Base64
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.lorroza.android.oauth.api.models.SentinelCodeRequest
import com.lorroza.android.oauth.api.models.SentinelCodeResponse
import com.lorroza.android.oauth.api.models.TokenExchangeRequest
import com.lorroza.android.oauth.api.models.TokenExchangeResponse
import com.lorroza.android.squarespaceapi.Retrofitter
import com.lorroza.android.squarespaceapi.SquarespaceAuthException
import com.lorroza.android.squarespaceapi.SquarespaceClient
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call

class OAuthClient(retrofitter: Retrofitter) {
	private val squarespaceClient: SquarespaceClient = SquarespaceClient(retrofitter)
	private val api: OAuthApi = squarespaceClient.getApi("login", OAuthApi::class.java)

	@Throws(SquarespaceAuthException::class)
	fun login(token: String, redirectUri: String, codeVerifier: String, clientId: String): SentinelCodeResponse? {
		val exchangeRequest = SentinelCodeRequest(
				code = token,
				redirectUri = redirectUri,
				codeVerifier = codeVerifier
		)
		// Snake-case naming writes the private fields as code, redirect_uri and code_verifier in
		// the JSON.
		val gson = GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.create()

		val requestBody = RequestBody.create(
				MediaType.parse("application/json"), gson.toJson(exchangeRequest))
		val authHeader = buildEncodedAuthHeader(clientId)
		val tokenCall: Call<SentinelCodeResponse> = api.getToken(authHeader, requestBody)
		val tokenResponse = squarespaceClient.hitApi(tokenCall)
		// Retrofit's body() is null when the HTTP response is not successful, so callers must
		// handle null.
		return tokenResponse.body()
	}

	/**
	 * Encodes "clientId:aaa" as UTF-8 Base64. For client id "abc" this gives "Basic YWJjOmFhYQ==".
	 * NO_WRAP keeps line breaks out of the header value.
	 */
	private fun buildEncodedAuthHeader(clientId: String): String {
		val AUTH_PASSWORD_PLACEHOLDER = "aaa"
		val toEncode = "$clientId:$AUTH_PASSWORD_PLACEHOLDER"
		return "Basic " + Base64.encodeToString(toEncode.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
	}

	@Throws(SquarespaceAuthException::class)
	fun exchangeSecureTokenForOAuthToken(clientId: String, memberAccountId: String, secureToken: String): TokenExchangeResponse? {
		// This Gson has no naming policy, so the keys stay clientId, memberAccountId and uuid.
		val exchangeRequest = TokenExchangeRequest(
				clientId = clientId,
				memberAccountId = memberAccountId,
				uuid = secureToken
		)

		// Don't escape HTML characters in the JSON.
		val gson = GsonBuilder().disableHtmlEscaping().create()

		val requestBody = RequestBody.create(
				MediaType.parse("application/json"), gson.toJson(exchangeRequest))
		val tokenCall: Call<TokenExchangeResponse> = api.exchangeSecureTokenForOAuthToken(requestBody)
		val tokenResponse = squarespaceClient.hitApi(tokenCall)
		return tokenResponse.body()
	}
}
