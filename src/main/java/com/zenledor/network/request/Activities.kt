/*
 * Moshi request models for activity data: a daily summary and a single exercise session with its
 * samples. generateAdapter = true makes Moshi generate the JSON adapters from these constructors,
 * and each @Json name is the key used on the wire. Both classes implement RawHealthData, so either
 * can go wherever that type is accepted. Times and the timezone offset are kept as strings and are
 * neither parsed nor checked here; in the summary, max_steps_count_per_source is the only non-null
 * metric.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.zenledor.network.response.Sample

/** Raw daily activity summary and raw exercise sessions (activities stream). */
@JsonClass(generateAdapter = true)
data class ActivitiesSummaryRawData(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "avg_heart_rate_goal") val avgHeartRateGoal: Long?,
    @Json(name = "active_calories_burned") val activeCaloriesBurned: Double?,
    @Json(name = "average_basal_metabolic_rate") val averageBasalMetabolicRate: Double?,
    @Json(name = "total_calories_burned") val totalCaloriesBurned: Double?,
    @Json(name = "distance_walking_running") val distanceWalkingRunning: Double?,
    @Json(name = "elevation_gained_goal") val elevationGainedGoal: Int?,
    @Json(name = "floors_climbed_goal") val floorsClimbedGoal: Int?,
    @Json(name = "max_heart_rate_goal") val maxHeartRateGoal: Int?,
    @Json(name = "min_heart_rate") val minHeartRate: Int?,
    @Json(name = "ecg_average_heart_rate") val ecgAverageHeartRate: Long?,
    @Json(name = "max_steps_count_per_source") val maxStepsCountPerSource: Long
) : RawHealthData

/**
 * The non-null properties (both times, timezone_offset, activity_name, activity_type_id, map,
 * samples) must be present when Moshi reads this class, or it throws JsonDataException. When
 * writing, Moshi leaves out null properties unless the adapter is set to serialize nulls, so
 * absent metrics produce no keys at all.
 */
@JsonClass(generateAdapter = true)
data class ActivitiesStreamRawData(
    @Json(name = "time_start") val timeStart: String,
    @Json(name = "time_end") val timeEnd: String,
    @Json(name = "timezone_offset") val timezoneOffset: String,
    @Json(name = "activity_name") val activityName: String,
    @Json(name = "activity_type_id") val activityTypeId: Int,
    @Json(name = "average_watts") val averageWatts: Double?,
    @Json(name = "avg_hr") val avgHr: Long?,
    @Json(name = "avg_hr_variability") val avgHrVariability: Double?,
    @Json(name = "avg_speed") val avgSpeed: Double?,
    @Json(name = "calories") val calories: Double?,
    @Json(name = "device_watts") val deviceWatts: Boolean?,
    @Json(name = "distance") val distance: Double?,
    @Json(name = "elev_high") val elevHigh: Double?,
    @Json(name = "elev_low") val elevLow: Double?,
    @Json(name = "hr_zones") val hrZones: List<Int>?,
    @Json(name = "map") val map: String,
    @Json(name = "max_hr") val maxHr: Long?,
    @Json(name = "max_speed") val maxSpeed: Double?,
    @Json(name = "max_watts") val maxWatts: Double?,
    @Json(name = "min_hr") val minHr: Long?,
    @Json(name = "moving_time") val movingTime: Long?,
    @Json(name = "steps") val steps: Long?,
    @Json(name = "total_elevation_gain") val totalElevationGain: Double?,
    @Json(name = "total_elevation_loss") val totalElevationLoss: Double?,
    @Json(name = "samples") val samples: List<Sample>
) : RawHealthData
