/*
 * Moshi request models for one day of body measurements. BodyRawData, the only class here that
 * implements RawHealthData, holds a timestamp and ten metric groups, and each group pairs a stats
 * object with a list of timed values. The generated adapters map each property to its @Json key;
 * non-null properties must be present on read, and null ones are dropped on write unless nulls are
 * serialized. All times stay as strings.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Raw body measurements for one day: each metric is stats plus its values. */
@JsonClass(generateAdapter = true)
data class WeightStats(@Json(name = "average") val average: Double?, @Json(name = "count") val count: Int)

/**
 * weight is required, so a single sample lacking it makes Moshi throw and the whole Weight fails
 * to decode.
 */
@JsonClass(generateAdapter = true)
data class WeightValue(@Json(name = "time") val time: String, @Json(name = "weight") val weight: Double)

/**
 * stats and metrics are both required; an empty metrics array is accepted and decodes to an empty
 * list.
 */
@JsonClass(generateAdapter = true)
data class Weight(@Json(name = "stats") val stats: WeightStats, @Json(name = "metrics") val metrics: List<WeightValue>)

@JsonClass(generateAdapter = true)
data class HeightStats(@Json(name = "average") val average: Double?, @Json(name = "count") val count: Int)

@JsonClass(generateAdapter = true)
data class HeightValue(@Json(name = "time") val time: String, @Json(name = "height") val height: Double)

@JsonClass(generateAdapter = true)
data class Height(@Json(name = "stats") val stats: HeightStats, @Json(name = "metrics") val metrics: List<HeightValue>)

/**
 * BMI stats carry average and max instead of a count, unlike every other stats class here.
 */
@JsonClass(generateAdapter = true)
data class BMIStats(@Json(name = "average") val average: Double?, @Json(name = "max") val max: Double?)

/**
 * bmi is nullable, whereas weight and height values are required.
 */
@JsonClass(generateAdapter = true)
data class BMIValue(@Json(name = "time") val time: String, @Json(name = "bmi") val bmi: Double?)

@JsonClass(generateAdapter = true)
data class BMI(@Json(name = "stats") val stats: BMIStats, @Json(name = "metrics") val metrics: List<BMIValue>)

@JsonClass(generateAdapter = true)
data class BodyFatPercentageStats(@Json(name = "average") val average: Double?, @Json(name = "count") val count: Int)

@JsonClass(generateAdapter = true)
data class BodyFatPercentageValue(@Json(name = "time") val time: String, @Json(name = "percentage") val percentage: Double)

@JsonClass(generateAdapter = true)
data class BodyFatPercentage(
    @Json(name = "stats") val stats: BodyFatPercentageStats,
    @Json(name = "metrics") val metrics: List<BodyFatPercentageValue>
)

@JsonClass(generateAdapter = true)
data class BoneMassStats(@Json(name = "average") val average: Double?, @Json(name = "count") val count: Int)

@JsonClass(generateAdapter = true)
data class BoneMassValue(@Json(name = "time") val time: String, @Json(name = "bone_mass") val boneMass: Double)

@JsonClass(generateAdapter = true)
data class BoneMass(@Json(name = "stats") val stats: BoneMassStats, @Json(name = "metrics") val metrics: List<BoneMassValue>)

/**
 * Muscle mass, water percentage and skin temperature stats accept a null count; weight, height,
 * body fat, bone mass, core temperature and blood pressure stats require one.
 */
@JsonClass(generateAdapter = true)
data class MuscleMassStats(@Json(name = "average") val average: Double?, @Json(name = "count") val count: Int?)

@JsonClass(generateAdapter = true)
data class MuscleMassValue(@Json(name = "time") val time: String, @Json(name = "muscle_mass") val muscleMass: Double?)

@JsonClass(generateAdapter = true)
data class MuscleMass(@Json(name = "stats") val stats: MuscleMassStats, @Json(name = "metrics") val metrics: List<MuscleMassValue>)

@JsonClass(generateAdapter = true)
data class WaterPercentageStats(@Json(name = "average") val average: Double?, @Json(name = "count") val count: Int?)

/**
 * Uses the same wire key percentage as BodyFatPercentageValue; the enclosing property picks which
 * class decodes it, and here the value may be null.
 */
@JsonClass(generateAdapter = true)
data class WaterPercentageValue(@Json(name = "time") val time: String, @Json(name = "percentage") val percentage: Double?)

@JsonClass(generateAdapter = true)
data class WaterPercentage(
    @Json(name = "stats") val stats: WaterPercentageStats,
    @Json(name = "metrics") val metrics: List<WaterPercentageValue>
)

@JsonClass(generateAdapter = true)
data class SkinTemperatureStats(@Json(name = "average") val average: Double?, @Json(name = "count") val count: Int?)

@JsonClass(generateAdapter = true)
data class SkinTemperatureValue(@Json(name = "time") val time: String, @Json(name = "temperature") val temperature: Double?)

@JsonClass(generateAdapter = true)
data class SkinTemperature(
    @Json(name = "stats") val stats: SkinTemperatureStats,
    @Json(name = "metrics") val metrics: List<SkinTemperatureValue>
)

@JsonClass(generateAdapter = true)
data class CoreTemperatureStats(@Json(name = "average") val average: Double?, @Json(name = "count") val count: Int)

/**
 * Shares the temperature key with SkinTemperatureValue but, unlike it, requires a value.
 */
@JsonClass(generateAdapter = true)
data class CoreTemperatureValue(@Json(name = "time") val time: String, @Json(name = "temperature") val temperature: Double)

@JsonClass(generateAdapter = true)
data class CoreTemperature(
    @Json(name = "stats") val stats: CoreTemperatureStats,
    @Json(name = "metrics") val metrics: List<CoreTemperatureValue>
)

/**
 * Stats hold separate systolic and diastolic figures plus a required count; either figure may be
 * null.
 */
@JsonClass(generateAdapter = true)
data class BloodPressureStats(
    @Json(name = "systolic") val systolic: Double?,
    @Json(name = "diastolic") val diastolic: Double?,
    @Json(name = "count") val count: Int
)

/**
 * Each reading needs both systolic and diastolic, so a reading with only one side cannot be
 * decoded into this class.
 */
@JsonClass(generateAdapter = true)
data class BloodPressureValue(
    @Json(name = "time") val time: String,
    @Json(name = "systolic") val systolic: Double,
    @Json(name = "diastolic") val diastolic: Double
)

@JsonClass(generateAdapter = true)
data class BloodPressure(
    @Json(name = "stats") val stats: BloodPressureStats,
    @Json(name = "metrics") val metrics: List<BloodPressureValue>
)

/**
 * Every group is non-null, so each day must carry all ten groups, even when their metrics lists
 * are empty; the timestamp string passes through unparsed.
 */
@JsonClass(generateAdapter = true)
data class BodyRawData(
    @Json(name = "timestamp") val timestamp: String,
    @Json(name = "weight") val weight: Weight,
    @Json(name = "height") val height: Height,
    @Json(name = "bmi") val bmi: BMI,
    @Json(name = "body_fat_percentage") val bodyFatPercentage: BodyFatPercentage,
    @Json(name = "bone_mass") val boneMass: BoneMass,
    @Json(name = "muscle_mass") val muscleMass: MuscleMass,
    @Json(name = "water_percentage") val waterPercentage: WaterPercentage,
    @Json(name = "skin_temperature") val skinTemperature: SkinTemperature,
    @Json(name = "core_temperature") val coreTemperature: CoreTemperature,
    @Json(name = "blood_pressure") val bloodPressure: BloodPressure
) : RawHealthData
