/*
 * Reply to the secure-token exchange, holding the new token string.
 */
package com.lorroza.android.oauth.api.models

data class TokenExchangeResponse(
		val token: String)
