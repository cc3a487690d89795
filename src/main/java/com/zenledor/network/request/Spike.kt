/*
 * Request bodies for the data API. SpikeRequest wraps a time window, data type and list of
 * RawHealthData items, and SessionsRequest carries the platform details for opening a session.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Request bodies of the data API; RawHealthData is the polymorphic base (label "type"). */
interface RawHealthData

/**
 * deviceId defaults to null, and Moshi's default writer leaves null keys out of the JSON.
 */
@JsonClass(generateAdapter = true)
data class SpikeRequest(
    @Json(name = "api_version") val apiVersion: String,
    @Json(name = "data_type") val dataType: String,
    @Json(name = "device_id") val deviceId: String? = null,
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "updated_from_time") val updatedFromTime: String,
    @Json(name = "updated_to_time") val updatedToTime: String,
    @Json(name = "data") val data: List<RawHealthData>
)

@JsonClass(generateAdapter = true)
data class SessionsRequest(
    @Json(name = "platform") val platform: String,
    @Json(name = "device_os_version") val deviceOsVersion: String,
    @Json(name = "api_version") val apiVersion: String
)
