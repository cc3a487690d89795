package app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.permissions.HealthLogger
import app.time.TimeRange
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.network.request.ActivitiesStreamRawData
import util.HealthDataUtils
import java.time.OffsetTime

class HealthDataReader(private val context: Context, private val logger: HealthLogger?) {

    private var availability = HealthConnectAvailability(context)

    /**
     * The client is created on first use, not when the reader is constructed.
     */
    val client by lazy {
        HealthConnectClient.getOrCreate(context)
    }

    private val permissions: Set<HealthPermission> = setOf(
        HealthPermission.createReadPermission(HeartRateRecord::class),
        HealthPermission.createReadPermission(HeartRateVariabilityRmssdRecord::class),
        HealthPermission.createReadPermission(StepsRecord::class),
        HealthPermission.createReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.createReadPermission(ExerciseSessionRecord::class),
        HealthPermission.createReadPermission(ElevationGainedRecord::class),
        HealthPermission.createReadPermission(DistanceRecord::class),
        HealthPermission.createReadPermission(SpeedRecord::class),
        HealthPermission.createReadPermission(PowerRecord::class),
    )

    // Builds one raw activity record per exercise session from its aggregated metrics,
    // heart rate variability and elevation data.
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readActivitiesStream(timeRanges: ArrayList<TimeRange>): List<ActivitiesStreamRawData> {
        logger?.logInfo("Reading activities stream")
        // Only the first range is read and any later ones are ignored. first() throws
        // NoSuchElementException when the list is empty.
        val timeRange = timeRanges.first()

        val aggregateMetrics = setOf(
            ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
            StepsRecord.COUNT_TOTAL,
            DistanceRecord.DISTANCE_TOTAL,
            TotalCaloriesBurnedRecord.ENERGY_TOTAL,
            HeartRateRecord.BPM_AVG,
            HeartRateRecord.BPM_MAX,
            HeartRateRecord.BPM_MIN,
            SpeedRecord.SPEED_AVG,
            SpeedRecord.SPEED_MAX,
            SpeedRecord.SPEED_MIN,
            ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
            PowerRecord.POWER_AVG,
            PowerRecord.POWER_MAX,
            PowerRecord.POWER_MIN,
        )
        val activitiesStream = mutableListOf<ActivitiesStreamRawData>()
        // Aggregates are limited to the session's own window and its data origin, so another app's
        // steps or heart rate recorded at the same time are not mixed in. Each metric with no data
        // comes back null and is passed on as null.
        readExerciseSessions(timeRange.start, timeRange.end).forEach { exercise ->
            val response = client.aggregate(
                AggregateRequest(
                    metrics = aggregateMetrics,
                    timeRangeFilter = TimeRangeFilter.between(
                        exercise.startTime,
                        exercise.endTime
                    ),
                    dataOriginFilter = setOf(exercise.metadata.dataOrigin)
                )
            )
            val hrv = readHeartRateVariability(
                exercise.startTime,
                exercise.endTime,
            )
            // Heart rate variability is averaged over all samples in the session window.
            val averageHrv = HealthDataUtils.averageHeartRateVariability(hrv)
            val elevationGained = readElevationGained(exercise.startTime, exercise.endTime)

            // Both altitudes are null when the session has no elevation records.
            val maxAltitude = elevationGained.maxByOrNull { it.elevation.inMeters }?.elevation?.inMeters
            val minAltitude = elevationGained.minByOrNull { it.elevation.inMeters }?.elevation?.inMeters
            // The zone offset comes from the first elevation record. Without one it falls back to
            // the device's current offset, which can differ from the session's own offsets, for
            // example across a daylight-saving change.
            val zoneOffset = elevationGained.firstOrNull()?.startZoneOffset ?: OffsetTime.now().offset
            val activityData =
                ActivitiesStreamRawData(
                    HealthDataUtils.formatInstant(exercise.startTime, exercise.startZoneOffset),
                    HealthDataUtils.formatInstant(exercise.endTime, exercise.endZoneOffset),
                    zoneOffset.id,
                    ExerciseSessionRecord.EXERCISE_TYPE_INT_TO_STRING_MAP[exercise.exerciseType] ?: "",
                    exercise.exerciseType,
                    response[PowerRecord.POWER_AVG]?.inWatts,
                    response[HeartRateRecord.BPM_AVG],
                    averageHrv,
                    response[SpeedRecord.SPEED_AVG]?.inMetersPerSecond,
                    response[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories,
                    null,
                    response[DistanceRecord.DISTANCE_TOTAL]?.inMeters,
                    maxAltitude,
                    minAltitude,
                    null,
                    "",
                    response[HeartRateRecord.BPM_MAX],
                    response[SpeedRecord.SPEED_MAX]?.inMetersPerSecond,
                    response[PowerRecord.POWER_MAX]?.inWatts,
                    response[HeartRateRecord.BPM_MIN],
                    response[ExerciseSessionRecord.EXERCISE_DURATION_TOTAL]?.seconds,
                    response[StepsRecord.COUNT_TOTAL],
                    response[ElevationGainedRecord.ELEVATION_GAINED_TOTAL]?.inMeters,
                    null,
                    emptyList()
                )
            // One entry is added per session, in the order readExerciseSessions returns them.
            // Sessions are never skipped, even when every metric is null.
            activitiesStream.add(activityData)
        }
        logger?.logInfo("Read ${activitiesStream.size} activities stream")
        return activitiesStream
    }
}
