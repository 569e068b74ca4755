/*
 * Body of the code-for-token request; Gson reads its private fields directly.
 */
package com.lorroza.android.oauth.api.models

data class SentinelCodeRequest(
		private val code: String,
		private val redirectUri: String,
		private val codeVerifier: String)
