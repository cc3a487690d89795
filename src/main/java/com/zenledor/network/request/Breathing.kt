/*
 * Moshi codegen models for respiratory-rate data. BreathingRawData nests one BreathingSummary and
 * a list of timed BreathingRecord values, and implements RawHealthData so it can go into a
 * SpikeRequest's data list.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Raw breathing (respiratory rate) data for one day. */
@JsonClass(generateAdapter = true)
data class BreathingRecord(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "value") val value: Double?
)

/**
 * totalRecords and cumulativeValue are non-null, so JSON missing either key fails to parse. A
 * missing average becomes null.
 */
@JsonClass(generateAdapter = true)
data class BreathingSummary(
    @Json(name = "average_breaths_per_minute") val averageBreathsPerMinute: Double?,
    @Json(name = "total_records") val totalRecords: Int,
    @Json(name = "cumulative_value") val cumulativeValue: Double
)

@JsonClass(generateAdapter = true)
data class BreathingRawData(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "timezone") val timezone: String,
    @Json(name = "summary") val summary: BreathingSummary,
    @Json(name = "records") val records: List<BreathingRecord>
) : RawHealthData
