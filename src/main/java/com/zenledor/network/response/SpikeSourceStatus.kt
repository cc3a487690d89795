package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Status of a single data source.
 */
@JsonClass(generateAdapter = true)
data class SpikeSourceStatus(
    @Json(name = "name")       val name: String?,
    @Json(name = "is_success") val isSuccess: Boolean?,
    @Json(name = "status")     val status: String?
)
