/*
 * Maps one activities-stream JSON object onto a Kotlin value through a Moshi adapter generated at
 * build time, with each @Json name tying a snake_case key to a camelCase property. Every property
 * is nullable, so a key that is absent or null in the payload yields null instead of failing the
 * parse. The fixed dataType marks the result as an activities stream for code that handles
 * SpikeResponseData values.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi's code generator writes the adapter for this class, so parsing needs no reflection.
 */
@JsonClass(generateAdapter = true)
data class ActivitiesStreamResponseData(
    @Json(name = "activity_name")
    val activityName: String?,

    @Json(name = "activity_type_id")
    val activityTypeId: String?,

    @Json(name = "average_watts")
    val averageWatts: Int?,

    @Json(name = "avg_hr")
    val avgHr: Int?,

    @Json(name = "avg_hr_variability")
    val avgHrVariability: Int?,

    @Json(name = "avg_speed")
    val avgSpeed: Double?,

    @Json(name = "calories")
    val calories: Int?,

    @Json(name = "device_watts")
    val deviceWatts: Boolean?,

    @Json(name = "distance")
    val distance: Int?,

    @Json(name = "elev_high")
    val elevHigh: Double?,

    @Json(name = "elev_low")
    val elevLow: Double?,

    @Json(name = "hr_zones")
    val hrZones: List<Int>?,

    @Json(name = "laps")
    val laps: List<Lap>?,

    @Json(name = "map")
    val map: String?,

    @Json(name = "max_hr")
    val maxHr: Int?,

    @Json(name = "max_pace_in_minutes_per_kilometer")
    val maxPaceInMinutesPerKilometer: Double?,

    @Json(name = "max_speed")
    val maxSpeed: Double?,

    @Json(name = "max_watts")
    val maxWatts: Int?,

    @Json(name = "min_hr")
    val minHr: Int?,

    @Json(name = "moving_time")
    val movingTime: Int?,

    @Json(name = "provider_activity_name")
    val providerActivityName: String?,

    @Json(name = "provider_activity_type_id")
    val providerActivityTypeId: String?,

    @Json(name = "samples")
    val samples: List<Sample>?,

    @Json(name = "source")
    val source: String?,

    @Json(name = "steps")
    val steps: Int?,

    @Json(name = "time_end")
    val timeEnd: String?,

    @Json(name = "time_start")
    val timeStart: String?,

    @Json(name = "timezone_offset")
    val timezoneOffset: Int?,

    @Json(name = "total_elevation_gain")
    val totalElevationGain: Double?,

    @Json(name = "total_elevation_loss")
    val totalElevationLoss: Double?,

    @Json(name = "weighted_average_watts")
    val weightedAverageWatts: Int?
) : SpikeResponseData {
    // Declared in the body, not the constructor, so it is the same on every instance and is left
    // out of equals, hashCode, toString and copy.
    override val dataType: String = "ACTIVITIES_STREAM"
}
