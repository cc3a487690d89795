// Stand-in for the Health Connect client API (the early API isn't served; the on-device provider can't run here).
// Instant records: XRecord(time, zoneOffset, <values>, metadata = Metadata()).
// Interval records: XRecord(startTime, startZoneOffset, endTime, endZoneOffset, <values>, metadata = Metadata()).
package androidx.health.connect.client.records

import androidx.health.connect.client.aggregate.Agg
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.metric
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Power
import androidx.health.connect.client.units.Pressure
import androidx.health.connect.client.units.Temperature
import androidx.health.connect.client.units.Velocity
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.roundToLong

interface Record { val metadata: Metadata }

interface InstantRecord : Record {
    val time: Instant
    val zoneOffset: ZoneOffset?
}

/**
 * None of these stub constructors validate their values, unlike the library's records, so an end
 * before the start or a negative count is accepted.
 */
interface IntervalRecord : Record {
    val startTime: Instant
    val startZoneOffset: ZoneOffset?
    val endTime: Instant
    val endZoneOffset: ZoneOffset?
}

private fun one(value: Double) = listOf(value)
private fun Double.toLongValue() = roundToLong()

private inline fun <reified R : IntervalRecord> durationTotal(name: String) = AggregateMetric(R::class, name) { rs, _ ->
    rs.filterIsInstance<R>().takeIf { it.isNotEmpty() }
        ?.fold(Duration.ZERO) { sum, r -> sum + Duration.between(r.startTime, r.endTime) }
}

// ---- interval records ----

data class ActiveCaloriesBurnedRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    val energy: Energy, override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        val ACTIVE_CALORIES_TOTAL = metric<ActiveCaloriesBurnedRecord, Energy>("ActiveCaloriesBurned_total", Agg.TOTAL,
            { one(it.energy.inKilocalories) }, Energy::kilocalories)
    }
}

data class DistanceRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    val distance: Length, override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        val DISTANCE_TOTAL = metric<DistanceRecord, Length>("Distance_total", Agg.TOTAL,
            { one(it.distance.inMeters) }, Length::meters)
    }
}

data class ElevationGainedRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    val elevation: Length, override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        val ELEVATION_GAINED_TOTAL = metric<ElevationGainedRecord, Length>("ElevationGained_total", Agg.TOTAL,
            { one(it.elevation.inMeters) }, Length::meters)
    }
}

data class ExerciseSessionRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    val exerciseType: Int, override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        const val EXERCISE_TYPE_OTHER_WORKOUT = 0
        const val EXERCISE_TYPE_BIKING = 8
        const val EXERCISE_TYPE_RUNNING = 56
        const val EXERCISE_TYPE_WALKING = 79
        /**
         * This map holds only four exercise types. The library's map covers every EXERCISE_TYPE
         * constant, so other types have no name in this stub.
         */
        val EXERCISE_TYPE_INT_TO_STRING_MAP: Map<Int, String> = mapOf(
            EXERCISE_TYPE_OTHER_WORKOUT to "other_workout", EXERCISE_TYPE_BIKING to "biking",
            EXERCISE_TYPE_RUNNING to "running", EXERCISE_TYPE_WALKING to "walking",
        )
        val EXERCISE_DURATION_TOTAL = durationTotal<ExerciseSessionRecord>("ExerciseSession_duration_total")
    }
}

data class FloorsClimbedRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    val floors: Double, override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        val FLOORS_CLIMBED_TOTAL = metric<FloorsClimbedRecord, Double>("FloorsClimbed_total", Agg.TOTAL,
            { one(it.floors) }, { it })
    }
}

data class HeartRateRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    val samples: List<Sample>, override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    data class Sample(val time: Instant, val beatsPerMinute: Long)

    companion object {
        private fun bpm(name: String, agg: Agg) = metric<HeartRateRecord, Long>("HeartRate_bpm_$name", agg,
            { r -> r.samples.map { it.beatsPerMinute.toDouble() } }, Double::toLongValue)
        val BPM_AVG = bpm("avg", Agg.AVG)
        val BPM_MIN = bpm("min", Agg.MIN)
        val BPM_MAX = bpm("max", Agg.MAX)
    }
}

data class PowerRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    val samples: List<Sample>, override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    data class Sample(val time: Instant, val power: Power)

    companion object {
        private fun power(name: String, agg: Agg) = metric<PowerRecord, Power>("Power_$name", agg,
            { r -> r.samples.map { it.power.inWatts } }, Power::watts)
        val POWER_AVG = power("avg", Agg.AVG)
        val POWER_MIN = power("min", Agg.MIN)
        val POWER_MAX = power("max", Agg.MAX)
    }
}

data class SpeedRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    val samples: List<Sample>, override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    data class Sample(val time: Instant, val speed: Velocity)

    companion object {
        private fun speed(name: String, agg: Agg) = metric<SpeedRecord, Velocity>("Speed_$name", agg,
            { r -> r.samples.map { it.speed.inMetersPerSecond } }, Velocity::metersPerSecond)
        val SPEED_AVG = speed("avg", Agg.AVG)
        val SPEED_MIN = speed("min", Agg.MIN)
        val SPEED_MAX = speed("max", Agg.MAX)
    }
}

data class SleepSessionRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        val SLEEP_DURATION_TOTAL = durationTotal<SleepSessionRecord>("SleepSession_duration_total")
    }
}

data class SleepStageRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    val stage: Int, override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        const val STAGE_TYPE_AWAKE = 1
        const val STAGE_TYPE_SLEEPING = 2
        const val STAGE_TYPE_OUT_OF_BED = 3
        const val STAGE_TYPE_LIGHT = 4
        const val STAGE_TYPE_DEEP = 5
        const val STAGE_TYPE_REM = 6
        val STAGE_TYPE_INT_TO_STRING_MAP: Map<Int, String> = mapOf(
            STAGE_TYPE_AWAKE to "awake", STAGE_TYPE_SLEEPING to "sleeping", STAGE_TYPE_OUT_OF_BED to "out_of_bed",
            STAGE_TYPE_LIGHT to "light", STAGE_TYPE_DEEP to "deep", STAGE_TYPE_REM to "rem",
        )
    }
}

data class StepsRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    val count: Long, override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        val COUNT_TOTAL = metric<StepsRecord, Long>("Steps_count_total", Agg.TOTAL,
            { one(it.count.toDouble()) }, Double::toLongValue)
    }
}

data class TotalCaloriesBurnedRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    val energy: Energy, override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        val ENERGY_TOTAL = metric<TotalCaloriesBurnedRecord, Energy>("TotalCaloriesBurned_total", Agg.TOTAL,
            { one(it.energy.inKilocalories) }, Energy::kilocalories)
    }
}

/**
 * This stub record carries only times and metadata, none of the library's nutrient fields.
 */
data class NutritionRecord(
    override val startTime: Instant, override val startZoneOffset: ZoneOffset?,
    override val endTime: Instant, override val endZoneOffset: ZoneOffset?,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord

// ---- instant records ----

data class BasalMetabolicRateRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val basalMetabolicRate: Power, override val metadata: Metadata = Metadata(),
) : InstantRecord {
    companion object {
        /** Mean rate in kcal/day times the length of the asked range in days. */
        val BASAL_CALORIES_TOTAL = AggregateMetric(BasalMetabolicRateRecord::class, "BasalCalories_total") { rs, range ->
            rs.filterIsInstance<BasalMetabolicRateRecord>().takeIf { it.isNotEmpty() }?.let { list ->
                val days = Duration.between(range.startTime, range.endTime).toNanos() / 86_400e9
                Energy.kilocalories(list.map { it.basalMetabolicRate.inKilocaloriesPerDay }.average() * days)
            }
        }
    }
}

data class BloodGlucoseRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val level: BloodGlucose, override val metadata: Metadata = Metadata(),
) : InstantRecord

data class BloodPressureRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val systolic: Pressure, val diastolic: Pressure, override val metadata: Metadata = Metadata(),
) : InstantRecord

data class BodyFatRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val percentage: Percentage, override val metadata: Metadata = Metadata(),
) : InstantRecord

data class BodyTemperatureRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val temperature: Temperature, override val metadata: Metadata = Metadata(),
) : InstantRecord

data class BoneMassRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val mass: Mass, override val metadata: Metadata = Metadata(),
) : InstantRecord

data class HeartRateVariabilityRmssdRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val heartRateVariabilityMillis: Double, override val metadata: Metadata = Metadata(),
) : InstantRecord

data class HeightRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val height: Length, override val metadata: Metadata = Metadata(),
) : InstantRecord {
    companion object {
        /**
         * Only the average is defined here; the library also has HEIGHT_MIN and HEIGHT_MAX.
         */
        val HEIGHT_AVG = metric<HeightRecord, Length>("Height_avg", Agg.AVG, { one(it.height.inMeters) }, Length::meters)
    }
}

data class OxygenSaturationRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val percentage: Percentage, override val metadata: Metadata = Metadata(),
) : InstantRecord

data class RespiratoryRateRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val rate: Double, override val metadata: Metadata = Metadata(),
) : InstantRecord

data class RestingHeartRateRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val beatsPerMinute: Long, override val metadata: Metadata = Metadata(),
) : InstantRecord {
    /**
     * Only BPM_AVG and BPM_MAX are defined here; the library also has BPM_MIN.
     */
    companion object {
        private fun bpm(name: String, agg: Agg) = metric<RestingHeartRateRecord, Long>("RestingHeartRate_bpm_$name", agg,
            { one(it.beatsPerMinute.toDouble()) }, Double::toLongValue)
        val BPM_AVG = bpm("avg", Agg.AVG)
        val BPM_MAX = bpm("max", Agg.MAX)
    }
}

data class WeightRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val weight: Mass, override val metadata: Metadata = Metadata(),
) : InstantRecord {
    companion object {
        /**
         * Only the average is defined here; the library also has WEIGHT_MIN and WEIGHT_MAX.
         */
        val WEIGHT_AVG = metric<WeightRecord, Mass>("Weight_avg", Agg.AVG, { one(it.weight.inKilograms) }, Mass::kilograms)
    }
}

data class LeanBodyMassRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val mass: Mass, override val metadata: Metadata = Metadata(),
) : InstantRecord

data class BodyWaterMassRecord(
    override val time: Instant, override val zoneOffset: ZoneOffset?,
    val mass: Mass, override val metadata: Metadata = Metadata(),
) : InstantRecord
