/*
 * Moshi codegen models for nested parts of processed entries: activity laps, timed samples, and
 * skin and core temperature averages with counts. Every field in all four is nullable and has no
 * default, so an empty JSON object parses to an instance whose fields are all null.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Parts of processed entries: activity laps and samples, temperature blocks. */
@JsonClass(generateAdapter = true)
data class Lap(
    @Json(name = "start_time") val startTime: String?,
    @Json(name = "end_time") val endTime: String?,
    @Json(name = "distance") val distance: Double?,
    @Json(name = "calories") val calories: Double?,
    @Json(name = "avg_hr") val avgHr: Int?
)

@JsonClass(generateAdapter = true)
data class Sample(
    @Json(name = "time") val time: String?,
    @Json(name = "heart_rate") val heartRate: Int?,
    @Json(name = "speed") val speed: Double?,
    @Json(name = "power") val power: Double?,
    @Json(name = "elevation") val elevation: Double?
)

/**
 * The skin and core classes have the same avg and count shape but stay separate types.
 */
@JsonClass(generateAdapter = true)
data class SkinTemperatureData(@Json(name = "avg") val avg: Double?, @Json(name = "count") val count: Int?)

@JsonClass(generateAdapter = true)
data class CoreTemperatureData(@Json(name = "avg") val avg: Double?, @Json(name = "count") val count: Int?)
