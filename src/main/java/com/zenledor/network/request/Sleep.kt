/*
 * Moshi codegen models for a sleep session. SleepRawData pairs one SleepSummary with a list of
 * Level entries, each a timed interval tagged with a stage string. In the summary, the four stage
 * durations and totalRecords are required, while the totals, efficiency and heart and breathing
 * figures parse to null when absent.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Raw sleep session: summary plus one Level per sleep stage record. */
@JsonClass(generateAdapter = true)
data class SleepSummary(
    @Json(name = "awake_seconds") val awakeSeconds: Long,
    @Json(name = "light_seconds") val lightSeconds: Long,
    @Json(name = "rem_seconds") val remSeconds: Long,
    @Json(name = "deep_seconds") val deepSeconds: Long,
    @Json(name = "total_seconds") val totalSeconds: Long?,
    @Json(name = "time_in_bed_seconds") val timeInBedSeconds: Long?,
    @Json(name = "efficiency") val efficiency: Double?,
    @Json(name = "avg_hrv") val avgHrv: Double?,
    @Json(name = "avg_hr") val avgHr: Long?,
    @Json(name = "min_hr") val minHr: Long?,
    @Json(name = "max_hr") val maxHr: Long?,
    @Json(name = "avg_breaths_per_minute") val avgBreathsPerMinute: Double?,
    @Json(name = "total_records") val totalRecords: Int
)

/**
 * stage is a plain string and is not checked against any set, so any stage name in JSON is
 * accepted.
 */
@JsonClass(generateAdapter = true)
data class Level(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "stage") val stage: String
)

/**
 * Unlike the other raw types, this one carries its own end_time beside start_time.
 */
@JsonClass(generateAdapter = true)
data class SleepRawData(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "timezone") val timezone: String,
    @Json(name = "summary") val summary: SleepSummary,
    @Json(name = "records") val records: List<Level>
) : RawHealthData
