/*
 * Body of the secure-token exchange, sent with camel-case JSON keys.
 */
package com.lorroza.android.oauth.api.models

data class TokenExchangeRequest(
		private val clientId: String,
		private val memberAccountId: String,
		private val uuid: String)
