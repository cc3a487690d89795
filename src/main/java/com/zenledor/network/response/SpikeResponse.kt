/*
 * Moshi codegen models for the API's answers. SpikeResponse wraps the date range, end user, source
 * statuses and a list of SpikeResponseData entries, and SessionsResponse carries the ids of an
 * opened session.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Processed answer of the data API, its sources, and the session answer. */
interface SpikeResponseData {
    val dataType: String
}

/**
 * Every field here is nullable, entries included, so a caller must treat a missing entries key as
 * null rather than as an empty list.
 */
@JsonClass(generateAdapter = true)
data class SpikeResponse(
    @Json(name = "date_from") val dateFrom: String?,
    @Json(name = "date_to") val dateTo: String?,
    @Json(name = "end_user_id") val endUserId: String?,
    @Json(name = "sources") val sources: List<SpikeSource>?,
    @Json(name = "collected_at") val collectedAt: String?,
    @Json(name = "entries") val entries: List<SpikeResponseData>?
)

@JsonClass(generateAdapter = true)
data class SpikeSource(
    @Json(name = "name") val name: String?,
    @Json(name = "statuses") val statuses: List<SpikeSourceStatus>?
)

/**
 * All three fields are required, so a session answer missing any of them fails to parse.
 */
@JsonClass(generateAdapter = true)
data class SessionsResponse(
    @Json(name = "end_user_id") val endUserId: String,
    @Json(name = "end_user_session_id") val endUserSessionId: String,
    @Json(name = "end_user_created") val endUserCreated: Boolean
)
