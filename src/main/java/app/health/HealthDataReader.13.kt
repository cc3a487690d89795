package app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SleepStageRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.permissions.HealthLogger
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.network.request.Level
import com.zenledor.network.request.SleepRawData
import com.zenledor.network.request.SleepSummary
import util.HealthDataUtils
import java.time.Instant
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

class HealthDataReader(
    private val context: Context,
    private val logger: HealthLogger?,
) {
    /**
     * getOrCreate throws when Health Connect is unavailable on the device, so the client is only
     * built on first use rather than in the constructor.
     */
    private val clientLazy = lazy { HealthConnectClient.getOrCreate(context) }

    val permissions = setOf(
        HealthPermission.createReadPermission(NutritionRecord::class),
        HealthPermission.createReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.createReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.createReadPermission(BasalMetabolicRateRecord::class),
        HealthPermission.createReadPermission(StepsRecord::class),
        HealthPermission.createReadPermission(DistanceRecord::class),
        HealthPermission.createReadPermission(ElevationGainedRecord::class),
        HealthPermission.createReadPermission(RestingHeartRateRecord::class),
        HealthPermission.createReadPermission(FloorsClimbedRecord::class),
        HealthPermission.createReadPermission(HeartRateRecord::class),
        HealthPermission.createReadPermission(HeartRateVariabilityRmssdRecord::class),
        HealthPermission.createReadPermission(SleepSessionRecord::class),
        HealthPermission.createReadPermission(OxygenSaturationRecord::class),
        HealthPermission.createReadPermission(BloodGlucoseRecord::class),
        HealthPermission.createReadPermission(RespiratoryRateRecord::class),
        HealthPermission.createReadPermission(ExerciseSessionRecord::class),
        HealthPermission.createReadPermission(SpeedRecord::class),
        HealthPermission.createReadPermission(PowerRecord::class),
        HealthPermission.createReadPermission(WeightRecord::class),
        HealthPermission.createReadPermission(HeightRecord::class),
        HealthPermission.createReadPermission(BodyFatRecord::class),
        HealthPermission.createReadPermission(LeanBodyMassRecord::class),
        HealthPermission.createReadPermission(BodyWaterMassRecord::class),
        HealthPermission.createReadPermission(BodyTemperatureRecord::class),
        HealthPermission.createReadPermission(BloodPressureRecord::class),
        HealthPermission.createReadPermission(BoneMassRecord::class),
    )

    /**
     * Kept above the init block because Kotlin runs property initializers and init blocks in text
     * order. An initializer placed after init would overwrite whatever checkAvailability sets.
     */
    var availability = HealthConnectAvailability.NOT_INSTALLED

    init {
        checkAvailability()
    }

    /**
     * Covers the literal day and hour offsets used to build the window.
     */
    @Suppress("MagicNumber")
    suspend fun readSleepData(): List<SleepRawData> {
        logger?.logInfo("Reading sleep sessions")
        // Sessions between noon three days ago and noon yesterday
        val lastDay = ZonedDateTime.now()
            .truncatedTo(ChronoUnit.DAYS)
            .minusDays(1)
            .withHour(12)
        // The window covers two nights, 48 hours. If now is day D at 08:00, lastDay is D-1 at
        // 12:00 and firstDay is D-3 at 12:00, in the device's zone.
        val firstDay = lastDay.minusDays(2L)
        val sleepData = mutableListOf<SleepRawData>()
        readSleepSessions(firstDay.toInstant(), lastDay.toInstant()).forEach { session ->
            val timeRangeFilter = TimeRangeFilter.between(session.startTime, session.endTime)
            val aggregateRequest = AggregateRequest(
                setOf(
                    SleepSessionRecord.SLEEP_DURATION_TOTAL,
                    HeartRateRecord.BPM_MIN,
                    HeartRateRecord.BPM_AVG,
                    HeartRateRecord.BPM_MAX,
                ),
                timeRangeFilter,
            )
            // These three reads have no try/catch, so a SecurityException or any other failure
            // reaches the caller unchanged and drops the sessions already collected.
            val aggregateData = getClient().aggregate(aggregateRequest)
            val sleepStages = getClient().readRecords(
                ReadRecordsRequest(
                    SleepStageRecord::class,
                    timeRangeFilter,
                ),
            )
            val hrvRecords = getClient().readRecords(
                ReadRecordsRequest(
                    HeartRateVariabilityRmssdRecord::class,
                    timeRangeFilter,
                ),
            )
            // Arguments are positional, so their order must match the SleepSummary constructor.
            // The total is the aggregate duration in whole seconds, or null when Health Connect
            // returns no value. The last argument is the count of stage records.
            val summary = SleepSummary(
                HealthDataUtils.sleepStageDuration(sleepStages.records, SleepStageRecord.STAGE_TYPE_AWAKE),
                HealthDataUtils.sleepStageDuration(sleepStages.records, SleepStageRecord.STAGE_TYPE_LIGHT),
                HealthDataUtils.sleepStageDuration(sleepStages.records, SleepStageRecord.STAGE_TYPE_REM),
                HealthDataUtils.sleepStageDuration(sleepStages.records, SleepStageRecord.STAGE_TYPE_DEEP),
                aggregateData[SleepSessionRecord.SLEEP_DURATION_TOTAL]?.seconds,
                null,
                null,
                HealthDataUtils.averageHeartRateVariability(hrvRecords.records),
                aggregateData[HeartRateRecord.BPM_AVG],
                aggregateData[HeartRateRecord.BPM_MIN],
                null,
                null,
                sleepStages.records.size,
            )
            // Produces one Level per stage record, with times formatted using each record's own
            // zone offsets.
            val records = sleepStages.records.map {
                Level(
                    HealthDataUtils.formatInstant(it.startTime, it.startZoneOffset),
                    HealthDataUtils.formatInstant(it.endTime, it.endZoneOffset),
                    SleepStageRecord.STAGE_TYPE_INT_TO_STRING_MAP[it.stage] ?: "",
                )
            }
            sleepData.add(
                SleepRawData(
                    HealthDataUtils.formatInstant(session.startTime, session.startZoneOffset),
                    HealthDataUtils.formatInstant(session.endTime, session.endZoneOffset),
                    session.startZoneOffset?.id ?: "",
                    summary,
                    records,
                ),
            )
        }
        logger?.logInfo("Read ${sleepData.size} sleep sessions")
        return sleepData
    }

    /**
     * Reads the aggregated minimum heart rate.
     *
     * @param start start time
     * @param end end time
     * @return minimum heart rate, or null if there is none
     */
    suspend fun readMinHeartRate(start: Instant, end: Instant): Int? {
        logger?.logDebug("Reading aggregated min heart rate...")
        try {
            val aggregateRequest = AggregateRequest(
                metrics = setOf(HeartRateRecord.BPM_MIN),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            // BPM_MIN is a Long and is narrowed to Int. It is null when no heart rate samples fall
            // in the range.
            return getClient().aggregate(aggregateRequest)[HeartRateRecord.BPM_MIN]?.toInt()
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated min heart rate")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

}
