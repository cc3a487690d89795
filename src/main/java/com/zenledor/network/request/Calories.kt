/*
 * Moshi codegen models for calorie data in two parallel branches. CaloriesRawData holds a
 * TotalCaloriesBurned and an ActiveCaloriesBurned, each pairing a summary with its own list of
 * timed kilocalorie records. The two record types have identical fields but stay separate types,
 * so each branch has its own adapter and element type.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Raw total and active calories for one day. */
@JsonClass(generateAdapter = true)
data class TotalCaloriesRecord(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "kilocalories") val kilocalories: Double
)

/**
 * Only totalRecords is required when parsing. The basal-rate average and the basal total become
 * null when absent.
 */
@JsonClass(generateAdapter = true)
data class TotalCaloriesSummary(
    @Json(name = "average_basal_metabolic_rate") val averageBasalMetabolicRate: Double?,
    @Json(name = "total_records") val totalRecords: Int,
    @Json(name = "total_basal_calories") val totalBasalCalories: Double?
)

@JsonClass(generateAdapter = true)
data class TotalCaloriesBurned(
    @Json(name = "summary") val summary: TotalCaloriesSummary,
    @Json(name = "personal_records") val personalRecords: List<TotalCaloriesRecord>
)

@JsonClass(generateAdapter = true)
data class ActiveCaloriesRecord(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "kilocalories") val kilocalories: Double
)

@JsonClass(generateAdapter = true)
data class ActiveCaloriesSummary(
    @Json(name = "average_active_calories") val averageActiveCalories: Double?,
    @Json(name = "total_records") val totalRecords: Int,
    @Json(name = "total_active_calories") val totalActiveCalories: Double?
)

@JsonClass(generateAdapter = true)
data class ActiveCaloriesBurned(
    @Json(name = "summary") val summary: ActiveCaloriesSummary,
    @Json(name = "personal_records") val personalRecords: List<ActiveCaloriesRecord>
)

/**
 * The zone key here is time_zone, as in DistanceRawData, while most other raw types use timezone.
 * JSON using the other spelling leaves this required field unset and fails to parse.
 */
@JsonClass(generateAdapter = true)
data class CaloriesRawData(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "time_zone") val timeZone: String,
    @Json(name = "total_calories_burned") val totalCaloriesBurned: TotalCaloriesBurned,
    @Json(name = "active_calories_burned") val activeCaloriesBurned: ActiveCaloriesBurned
) : RawHealthData
