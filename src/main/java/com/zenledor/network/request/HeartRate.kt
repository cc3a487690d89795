/*
 * Moshi codegen models for three heart measurements sent together. HeartRateRawData nests
 * HeartRate, RestingHeartRate and HeartRateVariability, all three required, each a summary plus
 * its own record list. Beat counts are whole Long numbers, while variability values are Double.
 * HeartRateRawData is the only type here that implements RawHealthData.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Raw heart rate, resting heart rate and heart rate variability for one day. */
@JsonClass(generateAdapter = true)
data class HeartRateValue(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "beats_per_minute") val beatsPerMinute: Long?
)

/**
 * avgBeatsPerMinute is a Long, so the adapter rejects a fractional average in JSON rather than
 * rounding it.
 */
@JsonClass(generateAdapter = true)
data class HeartRateSummary(
    @Json(name = "avg_beats_per_minute") val avgBeatsPerMinute: Long?,
    @Json(name = "total_records") val totalRecords: Int
)

@JsonClass(generateAdapter = true)
data class HeartRate(
    @Json(name = "summary") val summary: HeartRateSummary,
    @Json(name = "records") val records: List<HeartRateValue>
)

/**
 * Unlike HeartRateValue, whose beatsPerMinute is nullable, a resting record must carry a beat
 * count or it fails to parse.
 */
@JsonClass(generateAdapter = true)
data class RestingHeartRateValue(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "beats_per_minute") val beatsPerMinute: Long
)

@JsonClass(generateAdapter = true)
data class RestingHeartRateSummary(
    @Json(name = "avg_resting_heart_rate") val avgRestingHeartRate: Long?,
    @Json(name = "total_records") val totalRecords: Int
)

@JsonClass(generateAdapter = true)
data class RestingHeartRate(
    @Json(name = "summary") val summary: RestingHeartRateSummary,
    @Json(name = "records") val records: List<RestingHeartRateValue>
)

/**
 * Besides the two times, only heartRateVariabilityMillis is required. The sdnn value, timezone and
 * source become null when absent.
 */
@JsonClass(generateAdapter = true)
data class HeartRateVariabilityValue(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "heart_rate_variability_millis") val heartRateVariabilityMillis: Double,
    @Json(name = "heart_rate_variability_sdnn") val heartRateVariabilitySdnn: Double?,
    @Json(name = "timezone") val timezone: String?,
    @Json(name = "source") val source: String?
)

/**
 * This summary has its own optional timezone, separate from the required one on HeartRateRawData.
 */
@JsonClass(generateAdapter = true)
data class HeartRateVariabilitySummary(
    @Json(name = "average_heart_rate_variability_millis") val averageHeartRateVariabilityMillis: Double?,
    @Json(name = "timezone") val timezone: String?,
    @Json(name = "total_records") val totalRecords: Int
)

@JsonClass(generateAdapter = true)
data class HeartRateVariability(
    @Json(name = "summary") val summary: HeartRateVariabilitySummary,
    @Json(name = "records") val records: List<HeartRateVariabilityValue>
)

@JsonClass(generateAdapter = true)
data class HeartRateRawData(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "timezone") val timezone: String,
    @Json(name = "core_heart_rate") val coreHeartRate: HeartRate,
    @Json(name = "resting_heart_rate") val restingHeartRate: RestingHeartRate,
    @Json(name = "heart_rate_variability") val heartRateVariability: HeartRateVariability
) : RawHealthData
