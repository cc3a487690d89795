/*
 * Moshi codegen models for processed entries, one class per data type, each implementing
 * SpikeResponseData so a SpikeResponse can hold them in one entries list. Every JSON field is
 * nullable, so an entry missing any key still parses, with null in that field. Each class sets
 * dataType to a constant string in its body, outside the constructor.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Processed entries, one per data type; dataType is a fixed tag, not read from JSON. */
@JsonClass(generateAdapter = true)
data class StepsResponseData(
    @Json(name = "date") val date: String?,
    @Json(name = "steps") val steps: Long?
) : SpikeResponseData {
    /**
     * Because dataType is declared in the body, the data class equals, hashCode, toString and copy
     * ignore it. Two entries therefore compare equal on date and steps alone.
     */
    override val dataType: String = "STEPS"
}

@JsonClass(generateAdapter = true)
data class OxygenSaturationResponseData(
    @Json(name = "date") val date: String?,
    @Json(name = "avg_saturation_percentage") val avgSaturationPercentage: Double?
) : SpikeResponseData {
    /**
     * The tag matches the class name in upper snake case, as do most tags here.
     */
    override val dataType: String = "OXYGEN_SATURATION"
}

@JsonClass(generateAdapter = true)
data class GlucoseResponseData(
    @Json(name = "date") val date: String?,
    @Json(name = "avg_glucose_mmol_l") val avgGlucoseMmolL: Double?
) : SpikeResponseData {
    override val dataType: String = "GLUCOSE"
}

/**
 * All three averages are Double here, although the raw heart-rate types carry beat counts as Long.
 */
@JsonClass(generateAdapter = true)
data class HeartRateResponseData(
    @Json(name = "date") val date: String?,
    @Json(name = "avg_hr") val avgHr: Double?,
    @Json(name = "resting_hr_avg") val restingHrAvg: Double?,
    @Json(name = "avg_hrv") val avgHrv: Double?
) : SpikeResponseData {
    /**
     * The tag HEART is shorter than the class name, so it cannot be derived from HeartRate by
     * name.
     */
    override val dataType: String = "HEART"
}

@JsonClass(generateAdapter = true)
data class BreathingResponseData(
    @Json(name = "date") val date: String?,
    @Json(name = "avg_breaths_per_minute") val avgBreathsPerMinute: Double?
) : SpikeResponseData {
    override val dataType: String = "BREATHING"
}

/**
 * The three calorie figures are independent nullable fields. Nothing here checks that the total
 * equals active plus basal.
 */
@JsonClass(generateAdapter = true)
data class CaloriesResponseData(
    @Json(name = "date") val date: String?,
    @Json(name = "active_calories") val activeCalories: Double?,
    @Json(name = "basal_calories") val basalCalories: Double?,
    @Json(name = "total_calories") val totalCalories: Double?
) : SpikeResponseData {
    override val dataType: String = "CALORIES"
}

@JsonClass(generateAdapter = true)
data class DistanceResponseData(
    @Json(name = "date") val date: String?,
    @Json(name = "distance_meters") val distanceMeters: Double?
) : SpikeResponseData {
    override val dataType: String = "DISTANCE"
}

/**
 * Sleep entries have no date key and are placed in time by start_time and end_time. Each stage
 * duration is a separate nullable Long.
 */
@JsonClass(generateAdapter = true)
data class SleepResponseData(
    @Json(name = "start_time") val startTime: String?,
    @Json(name = "end_time") val endTime: String?,
    @Json(name = "total_sleep_seconds") val totalSleepSeconds: Long?,
    @Json(name = "awake_seconds") val awakeSeconds: Long?,
    @Json(name = "light_seconds") val lightSeconds: Long?,
    @Json(name = "rem_seconds") val remSeconds: Long?,
    @Json(name = "deep_seconds") val deepSeconds: Long?,
    @Json(name = "avg_hr") val avgHr: Double?
) : SpikeResponseData {
    override val dataType: String = "SLEEP"
}

/**
 * This class mixes Long, Int and Double fields. A fractional JSON value in an Int or Long field
 * fails to parse rather than being rounded.
 */
@JsonClass(generateAdapter = true)
data class ActivitySummaryResponseData(
    @Json(name = "date") val date: String?,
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
    @Json(name = "max_steps_count_per_source") val maxStepsCountPerSource: Long?
) : SpikeResponseData {
    /**
     * The tag is ACTIVITIES_SUMMARY, plural, while the class name says ActivitySummary.
     */
    override val dataType: String = "ACTIVITIES_SUMMARY"
}

/**
 * temperature is a nested object, not a number, and may be null or absent.
 */
@JsonClass(generateAdapter = true)
data class BodyResponseData(
    @Json(name = "date") val date: String?,
    @Json(name = "weight") val weight: Double?,
    @Json(name = "height") val height: Double?,
    @Json(name = "body_fat") val bodyFat: Double?,
    @Json(name = "bone_mass") val boneMass: Double?,
    @Json(name = "systolic") val systolic: Double?,
    @Json(name = "diastolic") val diastolic: Double?,
    @Json(name = "temperature") val temperature: TemperatureData?
) : SpikeResponseData {
    override val dataType: String = "BODY"
}
