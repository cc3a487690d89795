package com.zenledor

import com.squareup.moshi.Json

/**
 * What pack() stores of a connection; a non-blank callbackUrl marks a webhook connection.
 */
data class ConnectionState(
    @Json(name = "auth_token") val authToken: String,
    @Json(name = "customer_end_user_id") val customerEndUserId: String,
    @Json(name = "app_id") val appId: String,
    @Json(name = "end_user_id") val endUserId: String,
    @Json(name = "end_user_session_id") val endUserSessionId: String,
    @Json(name = "end_user_created") val endUserCreated: Boolean,
    @Json(name = "callback_url") val callbackUrl: String?,
)
