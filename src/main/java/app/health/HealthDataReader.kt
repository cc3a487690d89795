/*
 * Reads one user's health data from Health Connect and turns it into the app's network request
 * models. Low-level readers each build a ReadRecordsRequest or AggregateRequest for a pair of
 * instants and send it through the lazily created client. When the client throws
 * SecurityException, they log it and throw the permissions-not-granted exception instead.
 * Higher-level readers walk a list of TimeRange values, call several low-level readers for each
 * range, and compute averages and counts. They emit one raw-data object per range, and keep
 * per-record lists only when a single range was asked for. Availability is checked once on
 * construction, and hasAllPermissions compares the granted permissions with the fixed permissions
 * set.
 */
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
import app.time.TimeRange
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.network.request.ActiveCaloriesBurned
import com.zenledor.network.request.ActiveCaloriesRecord
import com.zenledor.network.request.ActiveCaloriesSummary
import com.zenledor.network.request.ActivitiesStreamRawData
import com.zenledor.network.request.ActivitiesSummaryRawData
import com.zenledor.network.request.BMI
import com.zenledor.network.request.BMIStats
import com.zenledor.network.request.BMIValue
import com.zenledor.network.request.BloodPressure
import com.zenledor.network.request.BloodPressureStats
import com.zenledor.network.request.BloodPressureValue
import com.zenledor.network.request.BodyFatPercentage
import com.zenledor.network.request.BodyFatPercentageStats
import com.zenledor.network.request.BodyFatPercentageValue
import com.zenledor.network.request.BodyRawData
import com.zenledor.network.request.BoneMass
import com.zenledor.network.request.BoneMassStats
import com.zenledor.network.request.BoneMassValue
import com.zenledor.network.request.BreathingRawData
import com.zenledor.network.request.BreathingRecord
import com.zenledor.network.request.BreathingSummary
import com.zenledor.network.request.CaloriesRawData
import com.zenledor.network.request.CoreTemperature
import com.zenledor.network.request.CoreTemperatureStats
import com.zenledor.network.request.CoreTemperatureValue
import com.zenledor.network.request.DistanceRawData
import com.zenledor.network.request.DistanceRecord as SourceDistanceRecord
import com.zenledor.network.request.DistanceSummary
import com.zenledor.network.request.GlucoseRawData
import com.zenledor.network.request.GlucoseRecord
import com.zenledor.network.request.GlucoseSummary
import com.zenledor.network.request.HeartRate
import com.zenledor.network.request.HeartRateRawData
import com.zenledor.network.request.HeartRateSummary
import com.zenledor.network.request.HeartRateValue
import com.zenledor.network.request.HeartRateVariability
import com.zenledor.network.request.HeartRateVariabilitySummary
import com.zenledor.network.request.HeartRateVariabilityValue
import com.zenledor.network.request.Height
import com.zenledor.network.request.HeightStats
import com.zenledor.network.request.HeightValue
import com.zenledor.network.request.Level
import com.zenledor.network.request.MuscleMass
import com.zenledor.network.request.MuscleMassStats
import com.zenledor.network.request.MuscleMassValue
import com.zenledor.network.request.OxygenSaturationRawData
import com.zenledor.network.request.OxygenSaturationRecord as SourceOxygenSaturationRecord
import com.zenledor.network.request.OxygenSaturationSummary
import com.zenledor.network.request.RestingHeartRate
import com.zenledor.network.request.RestingHeartRateSummary
import com.zenledor.network.request.RestingHeartRateValue
import com.zenledor.network.request.SkinTemperature
import com.zenledor.network.request.SkinTemperatureStats
import com.zenledor.network.request.SkinTemperatureValue
import com.zenledor.network.request.SleepRawData
import com.zenledor.network.request.SleepSummary
import com.zenledor.network.request.StepsRawData
import com.zenledor.network.request.StepsRecord as SourceStepsRecord
import com.zenledor.network.request.StepsSummary
import com.zenledor.network.request.TotalCaloriesBurned
import com.zenledor.network.request.TotalCaloriesRecord
import com.zenledor.network.request.TotalCaloriesSummary
import com.zenledor.network.request.WaterPercentage
import com.zenledor.network.request.WaterPercentageStats
import com.zenledor.network.request.WaterPercentageValue
import com.zenledor.network.request.Weight
import com.zenledor.network.request.WeightStats
import com.zenledor.network.request.WeightValue
import java.time.Instant
import java.time.OffsetTime
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import util.HealthDataUtils

/**
 * Holds the Android context, used to create the client and to check the provider, and an optional
 * logger. Every log call goes through logger?. or a null check, so passing null turns logging off
 * without changing any result or thrown exception.
 */
class HealthDataReader(
    private val context: Context,
    val logger: HealthLogger?,
) {
    /**
     * Created on first access rather than in the constructor. Building the reader and running
     * checkAvailability in init therefore create no client. The first read or permission check
     * creates it, and later calls reuse the same instance.
     */
    val client by lazy {
        HealthConnectClient.getOrCreate(context)
    }

    /**
     * Read permissions for 26 record types. hasAllPermissions asks about exactly this set and
     * returns true only when all 26 come back granted. Adding a type here makes that check false
     * until the user grants the new permission.
     */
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
     * Starts as NOT_INSTALLED and is overwritten by checkAvailability during init. After
     * construction it reflects whether the provider was available at that moment. It is public and
     * mutable, and it changes again only when checkAvailability is called.
     */
    var availability = HealthConnectAvailability.NOT_INSTALLED

    /**
     * Runs after the property initializers above, so logger and availability already exist when
     * checkAvailability executes.
     */
    init {
        checkAvailability()
    }

    // Reads oxygen saturation, respiratory rate, resting heart rate, sleep sessions,
    // steps and total calories burned from Health Connect, logging each read and
    // throwing SpikePermissionsNotGrantedException when permission is missing.

    suspend fun readOxygenSaturation(
        startTime: Instant,
        endTime: Instant
    ): List<OxygenSaturationRecord> {
        // Reads the raw oxygen saturation samples between the two instants and returns the
        // response's records with no extra filtering here. Only SecurityException is caught. It is
        // logged through RecordLogger when a logger is present and replaced by the
        // permissions-not-granted exception, and the caught exception is not passed on. Any other
        // failure from the client propagates unchanged.
        logger?.logDebug("Reading oxygen saturation...")

        return try {
            val request = ReadRecordsRequest(
                recordType = OxygenSaturationRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            // readRecords is a suspend call on the lazy client, so if this is the first client use
            // in the object, it also creates the client.
            client
                .readRecords(request)
                .records
        } catch (e: SecurityException) {
            // With a null logger the let block is skipped, but the exception below is still
            // thrown, so callers see the same failure either way.
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    OxygenSaturationRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readRespiratoryRate(
        startTime: Instant,
        endTime: Instant
    ): List<RespiratoryRateRecord> {
        // Respiratory rate samples carry a single time each. readBreathingData calls this once per
        // range and turns each sample's rate into a breathing record.
        logger?.logDebug("Reading respiratory rate...")

        return try {
            val request = ReadRecordsRequest(
                recordType = RespiratoryRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            client
                .readRecords(request)
                .records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    RespiratoryRateRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readRestingHeartRate(
        startTime: Instant,
        endTime: Instant
    ): List<RestingHeartRateRecord> {
        // Feeds the per-record resting list in readHeartRate. The resting average shown beside
        // that list comes from a separate aggregate request in readRestingAverageHeartRate.
        logger?.logDebug("Reading resting heart rate...")

        return try {
            val request = ReadRecordsRequest(
                recordType = RestingHeartRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            client
                .readRecords(request)
                .records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    RestingHeartRateRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readSleepSessions(
        startTime: Instant,
        endTime: Instant
    ): List<SleepSessionRecord> {
        // Returns whole sleep sessions that fall in the window. readSleepData passes its own
        // computed window, then queries stages, heart rate and HRV inside each returned session's
        // start and end.
        logger?.logDebug("Reading sleep session...")

        return try {
            val request = ReadRecordsRequest(
                recordType = SleepSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            client
                .readRecords(request)
                .records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    SleepSessionRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readSteps(
        startTime: Instant,
        endTime: Instant
    ): List<StepsRecord> {
        // Shares its name with the list-based readSteps further down. Kotlin picks this overload
        // for two Instant arguments and the other for an ArrayList of TimeRange, and the
        // list-based one calls this one once per range.
        logger?.logDebug("Reading steps...")

        return try {
            val request = ReadRecordsRequest(
                recordType = StepsRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            client
                .readRecords(request)
                .records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    StepsRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readTotalCaloriesBurned(
        startTime: Instant,
        endTime: Instant
    ): List<TotalCaloriesBurnedRecord> {
        // Returns individual total-calories records. readCalories maps them to per-record
        // kilocalories, while readAggregatedTotalCaloriesBurned supplies the summed value that
        // readActivitiesSummary stores.
        logger?.logDebug("Reading total calories burned...")

        return try {
            val request = ReadRecordsRequest(
                recordType = TotalCaloriesBurnedRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            client
                .readRecords(request)
                .records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    TotalCaloriesBurnedRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Gets weight records for a given time period [start] to [end].
     *
     * @param start The start time for filtering weight records.
     * @param end The end time for filtering weight records.
     * @return A list of [WeightRecord] objects.
     * @throws SpikeExceptions.SpikePermissionsNotGrantedException if permissions are not granted.
     */
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readWeightRecords(
        start: Instant,
        end: Instant
    ): List<WeightRecord> {
        // The logger is tested for null directly rather than with let. Because logger is a val,
        // the smart cast lets it be passed on as non-null. readBody uses these records for the
        // weight count and per-record list, and readAverageWeight for the average.
        logger?.logDebug("Reading weight...")
        return try {
            client.readRecords(
                ReadRecordsRequest(
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    recordType = WeightRecord::class
                )
            ).records
        } catch (e: SecurityException) {
            if (logger != null) {
                RecordLogger.logPermissionNotGranted(WeightRecord::class.java, StringBuilder("Permissions not granted for "), logger)
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Asks the platform whether the Health Connect provider is available and stores INSTALLED or
     * NOT_INSTALLED in availability. It makes no client call, so it works before client exists.
     * Call it again to refresh the field after the provider is installed or removed.
     */
    fun checkAvailability() {
        logger?.logInfo("Checking Health Connect availability...")
        availability = if (HealthConnectClient.isProviderAvailable(context)) {
            logger?.logInfo("Health Connect is available")
            HealthConnectAvailability.INSTALLED
        } else {
            logger?.logInfo("Health Connect is not available")
            HealthConnectAvailability.NOT_INSTALLED
        }
    }

    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readAverageHeight(start: Instant, end: Instant): Double? {
        // Requests the HEIGHT_AVG aggregate and converts it to meters, so records of 1.70 m and
        // 1.80 m give 1.75. The result is null when the aggregation holds no value for the range.
        // On SecurityException only a generic error line is logged, not the RecordLogger helper
        // the record readers use.
        logger?.logDebug("Reading aggregated average height...")
        return try {
            val request = AggregateRequest(
                metrics = setOf(HeightRecord.HEIGHT_AVG),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            client.aggregate(request)[HeightRecord.HEIGHT_AVG]?.inMeters
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated average height")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Reads the aggregated average weight for a given time period [start] to [end].
     *
     * @param start The start time for filtering weight records.
     * @param end The end time for filtering weight records.
     * @return The average weight in kilograms.
     */
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readAverageWeight(start: Instant, end: Instant): Double? {
        // WEIGHT_AVG is read in kilograms. readBody puts this value into WeightStats.average while
        // the count there comes from readWeightRecords, so the two figures come from separate
        // requests over the same range.
        logger?.logDebug("Reading aggregated average weight...")
        return try {
            val request = AggregateRequest(
                metrics = setOf(WeightRecord.WEIGHT_AVG),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            client.aggregate(request)[WeightRecord.WEIGHT_AVG]?.inKilograms
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated average weight")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Reads the aggregated average heart rate for a given time period [start] to [end].
     *
     * @param start The start time for filtering heart rate records.
     * @param end The end time for filtering heart rate records.
     * @return The average heart rate value, or null if no data is available.
     */
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readAverageHeartRate(start: Instant, end: Instant): Long? {
        // Returns the aggregated BPM_AVG as the raw Long, or null when no heart rate samples fall
        // in the range. readHeartRate calls it once for the whole range and once more for each
        // heart rate record's own window. readActivitiesSummary calls it once per day.
        logger?.logDebug("Reading aggregated average heart rate...")
        return try {
            val request = AggregateRequest(
                metrics = setOf(HeartRateRecord.BPM_AVG),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            client.aggregate(request)[HeartRateRecord.BPM_AVG]
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated average heart rate")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Reads the aggregated basal metabolic rate for a given time period [start] to [end].
     *
     * @param start The start time for filtering basal metabolic rate records.
     * @param end The end time for filtering basal metabolic rate records.
     * @return The total basal calories burned.
     */
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readAverageBasalMetabolicRate(start: Instant, end: Instant): Double? {
        // The metric requested is BASAL_CALORIES_TOTAL, the summed basal energy for the range,
        // converted to kilocalories. readActivitiesSummary passes this value in its
        // averageBasalMetabolicRate position.
        logger?.logDebug("Reading aggregated basal metabolic rate...")
        return try {
            val request = AggregateRequest(
                metrics = setOf(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            client.aggregate(request)[BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL]?.inKilocalories
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated basal metabolic rate")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Reads the aggregated distance for a given time period [start] to [end].
     *
     * @param start The start time for filtering distance records.
     * @param end The end time for filtering distance records.
     * @return The total distance in meters.
     */
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readTotalDistance(start: Instant, end: Instant): Double? {
        // DISTANCE_TOTAL in meters, or null when there is no distance data. readDistance uses it
        // as the summary total next to a per-record average it computes itself, and
        // readActivitiesSummary stores it as distanceWalkingRunning.
        logger?.logDebug("Reading aggregated distance...")
        return try {
            val request = AggregateRequest(
                metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            client.aggregate(request)[DistanceRecord.DISTANCE_TOTAL]?.inMeters
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated distance")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    // Reads health data from Health Connect: aggregated readings (elevation, floors, max heart rate)
    // and record reads (basal metabolic rate, blood pressure, body fat).

    suspend fun readAggregatedElevationGained(startTime: Instant, endTime: Instant): Int? {
        // Returns from inside try rather than using try as an expression; the catch always throws,
        // so no return is needed after it. The aggregated total is converted to meters and then
        // truncated by toInt, so 12.9 m becomes 12.
        logger?.logDebug("Reading aggregated elevation gained...")
        try {
            val aggregateRequest = AggregateRequest(
                metrics = setOf(ElevationGainedRecord.ELEVATION_GAINED_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            val response = client.aggregate(aggregateRequest)
            return response[ElevationGainedRecord.ELEVATION_GAINED_TOTAL]?.inMeters?.toInt()
        } catch (ex: SecurityException) {
            logger?.logError("Error reading aggregated elevation gained")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readAggregatedFloorsClimbed(startTime: Instant, endTime: Instant): Int? {
        // FLOORS_CLIMBED_TOTAL comes back as a Double and toInt drops the fraction, so 3.7 floors
        // becomes 3. A missing value stays null through the safe call.
        logger?.logDebug("Reading aggregated floors climbed...")
        try {
            val aggregateRequest = AggregateRequest(
                metrics = setOf(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            val response = client.aggregate(aggregateRequest)
            return response[FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL]?.toInt()
        } catch (ex: SecurityException) {
            logger?.logError("Error reading aggregated floors climbed")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readAggregatedMaxHeartRate(startTime: Instant, endTime: Instant): Int? {
        // BPM_MAX is a Long that toInt narrows for the Int field it feeds. readActivitiesSummary
        // stores the result as the day's maxHeartRateGoal.
        logger?.logDebug("Reading aggregated max heart rate...")
        try {
            val aggregateRequest = AggregateRequest(
                metrics = setOf(HeartRateRecord.BPM_MAX),
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            val response = client.aggregate(aggregateRequest)
            return response[HeartRateRecord.BPM_MAX]?.toInt()
        } catch (ex: SecurityException) {
            logger?.logError("Error reading aggregated max heart rate")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readBasalMetabolicRates(startTime: Instant, endTime: Instant): List<BasalMetabolicRateRecord> {
        // readCalories averages these records' inKilocaloriesPerDay values. It reads them before
        // its own aggregate request, so a missing permission for this type surfaces here as the
        // translated exception rather than from that aggregate.
        logger?.logDebug("Reading basal metabolic rate...")
        try {
            val request = ReadRecordsRequest(
                recordType = BasalMetabolicRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            return client.readRecords(request).records
        } catch (ex: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    BasalMetabolicRateRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readBloodPressures(startTime: Instant, endTime: Instant): List<BloodPressureRecord> {
        // Each blood pressure record holds both a systolic and a diastolic value. readBody
        // averages the two separately over the returned list.
        logger?.logDebug("Reading blood pressure...")
        try {
            val request = ReadRecordsRequest(
                recordType = BloodPressureRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            return client.readRecords(request).records
        } catch (ex: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    BloodPressureRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readBodyFat(startTime: Instant, endTime: Instant): List<BodyFatRecord> {
        // Body fat records hold a percentage. readBody averages percentage.value and, for a single
        // range, lists each sample with its own offset.
        logger?.logDebug("Reading body fat...")
        try {
            val request = ReadRecordsRequest(
                recordType = BodyFatRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            return client.readRecords(request).records
        } catch (ex: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    BodyFatRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }


    /** Read body temperature records over the given time range. */
    suspend fun readBodyTemperature(
        startTime: Instant,
        endTime: Instant
    ): List<BodyTemperatureRecord> {
        // Passes the record class positionally and the filter by name, which builds the same
        // request as the fully named form used above. readBody averages these temperatures in
        // Celsius for its core temperature stats.
        logger?.logDebug("Reading body temperature...")

        try {
            val response =
                client.readRecords(
                    ReadRecordsRequest(
                        BodyTemperatureRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )

            return response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    BodyTemperatureRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /** Read bone mass records over the given time range. */
    suspend fun readBoneMass(
        startTime: Instant,
        endTime: Instant
    ): List<BoneMassRecord> {
        // readBody uses these records for bone mass stats and also as the source of each range's
        // timestamp offset, taken from the first record returned.
        logger?.logDebug("Reading bone mass...")

        try {
            val response =
                client.readRecords(
                    ReadRecordsRequest(
                        BoneMassRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )

            return response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    BoneMassRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /** Read distance records over the given time range. */
    suspend fun readDistanceRecords(
        startTime: Instant,
        endTime: Instant
    ): List<DistanceRecord> {
        // Individual distance records for readDistance. Each carries start and end times with
        // their own zone offsets, and readDistance formats each one per record.
        logger?.logDebug("Reading distance...")

        try {
            val response =
                client.readRecords(
                    ReadRecordsRequest(
                        DistanceRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )

            return response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    DistanceRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /** Read elevation gained records over the given time range. */
    suspend fun readElevationGained(
        startTime: Instant,
        endTime: Instant
    ): List<ElevationGainedRecord> {
        // Per-record elevation gains. readActivitiesStream calls this for each exercise session's
        // window, takes the largest and smallest elevation value among the records, and uses the
        // first record's start offset as the session's zone.
        logger?.logDebug("Reading elevation gained...")

        try {
            val response =
                client.readRecords(
                    ReadRecordsRequest(
                        ElevationGainedRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )

            return response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    ElevationGainedRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /** Read exercise sessions over the given time range. */
    suspend fun readExerciseSessions(
        startTime: Instant,
        endTime: Instant
    ): List<ExerciseSessionRecord> {
        // readActivitiesStream issues one aggregate request and two more reads for every session
        // returned here, so the number of client calls grows with the session count.
        logger?.logDebug("Reading exercise sessions...")

        try {
            val response =
                client.readRecords(
                    ReadRecordsRequest(
                        ExerciseSessionRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )

            return response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    ExerciseSessionRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /** Read blood glucose records over the given time range. */
    suspend fun readBloodGlucose(
        startTime: Instant,
        endTime: Instant
    ): List<BloodGlucoseRecord> {
        // Blood glucose samples, each carrying a single time. readGlucose reads each level in
        // millimoles per liter.
        logger?.logDebug("Reading glucose...")

        try {
            val response =
                client.readRecords(
                    ReadRecordsRequest(
                        BloodGlucoseRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )

            return response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(
                    BloodGlucoseRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    // Reads heart rate, heart rate variability, height and active calories from Health Connect,
    // checks that permissions are granted, and assembles breathing data.

    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readHeartRateRecords(start: Instant, end: Instant): List<HeartRateRecord> {
        // The filter is passed positionally as the second constructor argument. Each returned
        // record is a series with a start and end time, and readHeartRate uses those bounds to
        // request a separate average for each record.
        logger?.logDebug("Reading heart rate...")
        return try {
            val heartRates = client.readRecords(
                ReadRecordsRequest(HeartRateRecord::class, TimeRangeFilter.between(start, end))
            )
            heartRates.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(HeartRateRecord::class.java, StringBuilder("Permissions not granted for "), it)
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readHeartRateVariability(start: Instant, end: Instant): List<HeartRateVariabilityRmssdRecord> {
        // RMSSD samples in milliseconds. readHeartRate uses them per day and readActivitiesStream
        // per exercise session, and both average them through HealthDataUtils.
        logger?.logDebug("Reading heart rate variability...")
        return try {
            val hrv = client.readRecords(
                ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, TimeRangeFilter.between(start, end))
            )
            hrv.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(HeartRateVariabilityRmssdRecord::class.java, StringBuilder("Permissions not granted for "), it)
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readHeight(start: Instant, end: Instant): List<HeightRecord> {
        // Supplies the height count and per-record list in readBody. The height average there
        // comes from readAverageHeight instead.
        logger?.logDebug("Reading height...")
        return try {
            val response = client.readRecords(
                ReadRecordsRequest(HeightRecord::class, TimeRangeFilter.between(start, end))
            )
            response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logPermissionNotGranted(HeightRecord::class.java, StringBuilder("Permissions not granted for "), it)
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun hasAllPermissions(): Boolean {
        // Gets the granted subset of permissions from the permission controller and checks that it
        // contains every requested entry, so a single missing grant makes the result false. No
        // SecurityException handling surrounds this call, and it creates the client on first use.
        logger?.logInfo("Checking if all permissions are granted...")
        return client.permissionController.getGrantedPermissions(permissions).containsAll(permissions)
    }

    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readActiveCaloriesBurned(start: Instant, end: Instant): Double? {
        // ACTIVE_CALORIES_TOTAL in kilocalories for the range, or null when there is no data.
        // readActivitiesSummary stores it per day. readActiveCalories returns the individual
        // records instead of the total.
        logger?.logDebug("Reading aggregated active calories burned...")
        return try {
            val request = AggregateRequest(
                metrics = setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end)
            )
            val response = client.aggregate(request)
            response[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated active calories burned")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readBreathingData(timeRanges: ArrayList<TimeRange>): List<BreathingRawData> {
        // Builds one BreathingRawData per requested range, in the order given, with one
        // respiratory rate read per range. A permission failure on any range throws and discards
        // the entries already built.
        logger?.logInfo("Reading breathing")
        val breathingRawData = mutableListOf<BreathingRawData>()

        for (timeRange in timeRanges) {
            val records = readRespiratoryRate(timeRange.start, timeRange.end)

            // Each respiratory sample has a single instant, so both start and end are formatted
            // from it.time with that sample's own offset.
            val breathingRecords = records.map {
                BreathingRecord(
                    HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                    HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                    it.rate
                )
            }

            // Sums the breathing values, treating a null value as 0.0. Rates of 14.0, 16.0 and
            // 18.0 give a cumulative value of 48.0.
            val cumulativeValue = breathingRecords.sumOf { it.value ?: 0.0 }

            // The first sample's offset is used for the whole range. The device's current offset
            // is used when the range has no samples or the first sample has no offset.
            val tzOffset = records.firstOrNull()?.zoneOffset ?: OffsetTime.now().offset

            // The rate sum is divided by the sample count only when the sum is non-zero, which
            // also avoids dividing by zero for an empty range. Rates of 14.0, 16.0 and 18.0 give
            // 48.0 / 3 = 16.0, and no samples give null with a count of 0.
            val breathingSummary = BreathingSummary(
                if (records.sumOf { it.rate } == 0.0) null else records.sumOf { it.rate } / records.size,
                breathingRecords.size,
                cumulativeValue,
            )

            // Per-sample data is only included when a single time range was requested
            val breathingEntry = BreathingRawData(
                HealthDataUtils.formatInstant(timeRange.end, tzOffset),
                tzOffset.id,
                breathingSummary,
                if (timeRanges.size > 1) emptyList() else breathingRecords
            )

            // The entry is stamped with the range end formatted in tzOffset, and tzOffset.id
            // becomes the timezone string, for example "+02:00", or "Z" for a zero offset.
            breathingRawData.add(breathingEntry)
        }

        logger?.logInfo("Read ${breathingRawData.size} breathing days")

        return breathingRawData
    }

    // Aggregation data
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readCalories(
        dayRanges: ArrayList<TimeRange>
    ): List<CaloriesRawData> {
        // Produces one CaloriesRawData per day range. Each day runs three record reads (total,
        // active, basal) and then one aggregate request for the basal and active totals, in that
        // order. The record reads come first, so a missing active or basal permission is reported
        // through their translated exception before the aggregate call, which has no catch of its
        // own.
        logger?.logInfo("Reading calories")
        val rawDataList = mutableListOf<CaloriesRawData>()
        
        for (dayRange in dayRanges) {
            val totalRecords = readTotalCaloriesBurned(dayRange.start, dayRange.end)
            // Total-calories records keep their own start and end offsets and their energy in
            // kilocalories. The list is attached to the result only for a single-range request.
            val totalRecordsData = totalRecords.map {
                TotalCaloriesRecord(
                    HealthDataUtils.formatInstant(it.startTime, it.startZoneOffset),
                    HealthDataUtils.formatInstant(it.endTime, it.endZoneOffset),
                    it.energy.inKilocalories
                )
            }
            val activeRecords = readActiveCalories(dayRange.start, dayRange.end)
            val activeRecordsData = activeRecords.map {
                ActiveCaloriesRecord(
                    HealthDataUtils.formatInstant(it.startTime, it.startZoneOffset),
                    HealthDataUtils.formatInstant(it.endTime, it.endZoneOffset),
                    it.energy.inKilocalories
                )
            }
            val basalRecords = readBasalMetabolicRates(dayRange.start, dayRange.end)

            // Get aggregate totals from Health Connect
            val aggregateRequest = AggregateRequest(
                metrics = setOf(
                    BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL,
                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL
                ),
                timeRangeFilter = TimeRangeFilter.between(
                    dayRange.start, dayRange.end
                )
            )
            val aggregateResponse = client.aggregate(aggregateRequest)
            // Either total is null when Health Connect has no data of that type in the range. The
            // null is carried into the summaries by the safe call on inKilocalories.
            val totalBasalCalories =
                aggregateResponse[BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL]
            val totalActiveCalories =
                aggregateResponse[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]

            // Get timezone from first record or use current default
            val firstRecord = activeRecords.firstOrNull()
            // The timezone comes from the first active-calories record, not from the total or
            // basal records, and falls back to the device's current offset.
            val timezone = firstRecord?.startZoneOffset ?: OffsetTime.now().offset
            // The range end, formatted in that offset, is what gets stored in the startTime field
            // below.
            val endDateStr = HealthDataUtils.formatInstant(dayRange.end, timezone)
            val timezoneStr = timezone.id

            //average basal metabolic rate, null when the sum is zero
            val averageBasalMetabolicRateValue =
                basalRecords.sumOf { it.basalMetabolicRate.inKilocaloriesPerDay }.let { sum ->
                    if (sum == 0.0) null else sum / basalRecords.size
                }

            // The total-calories summary receives, in positional order, the basal average, the
            // number of total-calories records and the aggregated basal total. The active summary
            // averages record energies only when their sum is non-zero: records of 120.0 and 80.0
            // kcal give 100.0, and no records give null. Its total is the aggregated active
            // calories.
            rawDataList.add(
                CaloriesRawData(
                    startTime = endDateStr,
                    timeZone = timezoneStr,
                    totalCaloriesBurned = TotalCaloriesBurned(
                        TotalCaloriesSummary(
                            averageBasalMetabolicRateValue,
                            totalRecordsData.size,
                            totalBasalCalories?.inKilocalories
                        ),
                        personalRecords = if (dayRanges.size > 1) emptyList() else totalRecordsData
                    ),
                    activeCaloriesBurned = ActiveCaloriesBurned(
                        summary = ActiveCaloriesSummary(
                            activeRecords.sumOf { it.energy.inKilocalories }.let { sum ->
                                if (sum == 0.0) null else sum / activeRecords.size
                            },
                            activeRecords.size,
                            totalActiveCalories?.inKilocalories
                        ),
                        personalRecords = if (dayRanges.size > 1) emptyList() else activeRecordsData
                    )
                )
            )
        }

        logger?.logInfo("Read ${rawDataList.size} calories days")
        return rawDataList
    }

    /**
     * Read distance data
     */
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readDistance(
        dayRanges: ArrayList<TimeRange>
    ): List<DistanceRawData> {
        // Builds one DistanceRawData per range. Each range reads the aggregated total from
        // readTotalDistance and then the individual records from readDistanceRecords, in that
        // order, and either read can throw the permissions-not-granted exception and stop the
        // loop.
        logger?.logInfo("Reading distance")
        val rawDataList = mutableListOf<DistanceRawData>()
        for (dayRange in dayRanges) {
            val totalDistanceInMeters = readTotalDistance(dayRange.start, dayRange.end)
            val distanceRecords = readDistanceRecords(dayRange.start, dayRange.end)
            val distanceRecordsData = distanceRecords.map {
                SourceDistanceRecord(
                    HealthDataUtils.formatInstant(it.startTime, it.startZoneOffset),
                    HealthDataUtils.formatInstant(it.endTime, it.endZoneOffset),
                    it.distance.inMeters,
                )
            }

            // The offset comes from the first distance record's start offset, or the device's
            // current offset. The range end is formatted with it as the entry's startTime.
            val firstRecord = distanceRecords.firstOrNull()
            val timezone = firstRecord?.startZoneOffset ?: OffsetTime.now().offset
            val endDateStr = HealthDataUtils.formatInstant(dayRange.end, timezone)
            val timezoneStr = timezone.id

            // The average is per record, not per day: records of 1200 m and 800 m give 1000.0 with
            // a count of 2. The total field holds the aggregated value from readTotalDistance, not
            // the sum computed here.
            rawDataList.add(
                DistanceRawData(
                    startTime = endDateStr,
                    timeZone = timezoneStr,
                    base = DistanceSummary(
                        distanceRecords.sumOf { it.distance.inMeters }.let { sum ->
                            if (sum == 0.0) null else sum / distanceRecords.size
                        },
                        distanceRecords.size,
                        totalDistanceInMeters,
                    ),
                    personalRecords = if (dayRanges.size > 1) emptyList() else distanceRecordsData
                )
            )
        }

        logger?.logInfo("Read ${rawDataList.size} distance days")
        return rawDataList
    }

    // Reads glucose and heart rate data from Health Connect and turns the records into the
    // app's raw data.

    
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readGlucose(dayRanges: ArrayList<TimeRange>): List<GlucoseRawData> {
        // Maps each range to a GlucoseRawData in order. map runs the suspend reads inline, so
        // ranges are read one after another, and a failure on any range throws instead of
        // returning a partial list.
        logger?.logInfo("Reading glucose")

        return dayRanges.map { dayRange ->
            val records = readBloodGlucose(dayRange.start, dayRange.end)

            val samples = records.map {
                // Glucose samples carry a single time, so start and end are the same formatted
                // instant. The first argument is positional and the rest are named.
                GlucoseRecord(
                    HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                    endTime = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                    mmolDL = it.level.millimolesPerLiter
                )
            }

            // The offset comes from the first glucose sample or, failing that, the device's
            // current offset. The range end formatted in it becomes the entry's startTime.
            val zoneOffset = records.firstOrNull()?.zoneOffset ?: OffsetTime.now().offset
            val startTime = HealthDataUtils.formatInstant(dayRange.end, zoneOffset)
            val timezone = zoneOffset.id

            // Create Glucose summary
            val averageMMolDl = records.sumOf { it.level.millimolesPerLiter }
                .takeIf { it != 0.0 }
                ?.let { it / records.size }
            // takeIf turns a zero sum into null before dividing, so an empty range never divides
            // by zero. Samples of 5.0 and 7.0 give 12.0 / 2 = 6.0. The summary's third argument is
            // passed as null.
            val glucoseSummary =
                GlucoseSummary(
                    averageMMolDl = averageMMolDl,
                    totalRecords = records.size,
                    null
                )

            // Return the new glucose data with the summary included
            GlucoseRawData(
                startTime = startTime,
                timezone = timezone,
                summary = glucoseSummary,
                records = if (dayRanges.size > 1) emptyList() else samples
            )
        }.also {
            logger?.logInfo("Read ${it.size} glucose days")
        }
    }

    

    
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readHeartRate(dayRanges: ArrayList<TimeRange>): List<HeartRateRawData> {
        // For each range this runs, in order: an aggregated average, the heart rate records, one
        // aggregated average per record, the HRV records, an aggregated resting average and the
        // resting records. A day with 50 heart rate records therefore makes 51 average requests
        // plus four other calls, all sequential.
        logger?.logInfo("Reading heart")

        return dayRanges.map { dayRange ->
            val averageHeartRateRest = readAverageHeartRate(dayRange.start, dayRange.end)

            // Read all heart rate records
            val heartRateRecords = readHeartRateRecords(dayRange.start, dayRange.end)

            // Each value's beatsPerMinute is the aggregated BPM_AVG over that record's own start
            // and end, requested through readAverageHeartRate. It is not computed in memory from
            // the record's samples.
            val hearts = heartRateRecords.map {
                HeartRateValue(
                    HealthDataUtils.formatInstant(it.startTime, it.startZoneOffset),
                    endTime = HealthDataUtils.formatInstant(it.endTime, it.endZoneOffset),
                    beatsPerMinute = readAverageHeartRate(it.startTime, it.endTime)
                )
            }

            // Read heart rate variability records
            val hrvRecords = readHeartRateVariability(dayRange.start, dayRange.end)
            // HRV samples carry a single time, so start and end share it.time. The three trailing
            // positional arguments are passed as null.
            val heartRateVariability = hrvRecords.map {
                HeartRateVariabilityValue(
                    startTime = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                    endTime = HealthDataUtils.formatInstant(
                        it.time, it.zoneOffset
                    ),
                    heartRateVariabilityMillis = it.heartRateVariabilityMillis,
                    null,
                    null,
                    null
                )
            }

            // Resting heart rate comes from two requests: an aggregated average for the summary,
            // and the raw records, mapped to single-instant values, for the per-record list.
            val restingHeartRate = readRestingAverageHeartRate(dayRange.start, dayRange.end)
            val restingHeartRateRecords = readRestingHeartRate(dayRange.start, dayRange.end)
            val restingHeartRates = restingHeartRateRecords.map {
                RestingHeartRateValue(
                    startTime = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                    endTime = HealthDataUtils.formatInstant(
                        it.time, it.zoneOffset
                    ),
                    beatsPerMinute = it.beatsPerMinute
                )
            }

            // Create heart rate summary
            val heartRateSummary =
                HeartRateSummary(
                    avgBeatsPerMinute = averageHeartRateRest,
                    totalRecords = hearts.size
                )

            // Create heart rate variability summary
            val avgHRVRMSSD =
                HealthDataUtils.averageHeartRateVariability(hrvRecords)
            // The HRV summary takes its average from HealthDataUtils over the raw records and its
            // count from the mapped list, which has the same size. Its timezone is passed as null.
            val heartRateVariabilitySummary =
                HeartRateVariabilitySummary(
                    averageHeartRateVariabilityMillis = avgHRVRMSSD,
                    timezone = null,
                    totalRecords = heartRateVariability.size
                )

            // The entry-level offset comes from the first heart rate record only, or the device's
            // current offset when there is none. The HRV and resting parts share this entry's
            // timestamp.
            val zoneOffset =
                heartRateRecords.firstOrNull()?.startZoneOffset ?: OffsetTime.now().offset
            val startTime = HealthDataUtils.formatInstant(dayRange.end, zoneOffset)
            val timezone = zoneOffset.id

            // Each of the three parts keeps its records only for a single-range request. Summaries
            // and counts are filled for every range.
            HeartRateRawData(
                startTime,
                timezone,
                coreHeartRate = HeartRate(
                    summary = heartRateSummary,
                    records = if (dayRanges.size > 1) emptyList() else hearts
                ),
                restingHeartRate = RestingHeartRate(
                    summary = RestingHeartRateSummary(
                        avgRestingHeartRate = restingHeartRate,
                        totalRecords = restingHeartRates.size
                    ),
                    records = if (dayRanges.size > 1) emptyList() else restingHeartRates,
                ),
                heartRateVariability = HeartRateVariability(
                    summary = heartRateVariabilitySummary,
                    records = if (dayRanges.size > 1) emptyList() else heartRateVariability
                )
            )
        }.also {
            logger?.logInfo("Read ${it.size} heart days")
        }
    }

    /**
     * Reads health data from Health Connect and transforms into raw data (no aggregates).
     * Returns one raw data object per day with a summary; individual records are only
     * included when a single day is requested.
     */

    /**
     * Reads steps data and transforms into raw data (no aggregates).
     */
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readSteps(dayRanges: ArrayList<TimeRange>): List<StepsRawData> {
        // Reads raw step records once per range and builds both the per-record list and the
        // summary from that same list, so the count and the list always agree.
        logger?.logInfo("Reading steps")
        
        return dayRanges.map { dayRange ->
            val records = readSteps(dayRange.start, dayRange.end)
            
            // Each source record keeps the package name of the app that wrote it, taken from the
            // record metadata, so a single-day result shows where each count came from.
            val sourceRecords = records.map { record ->
                SourceStepsRecord(
                    HealthDataUtils.formatInstant(record.startTime, record.startZoneOffset),
                    HealthDataUtils.formatInstant(record.endTime, record.endZoneOffset),
                    record.count,
                    record.metadata.dataOrigin.packageName
                )
            }
            
            // Computed by HealthDataUtils from the same records and placed third in the summary.
            val maxStepCountPerSource = HealthDataUtils.maxStepCountPerSource(records)
            
            val firstRecordTimezone = records.firstOrNull()?.startZoneOffset 
                ?: OffsetTime.now().offset
            
            // Unlike the calories, distance and glucose readers, this one stamps the entry with
            // the range start, formatted in the first record's start offset or in the device's
            // current offset.
            val startOfDay = HealthDataUtils.formatInstant(dayRange.start, firstRecordTimezone)

            // A zero total gives no average
            val totalSteps = records.sumOf { it.count }
            
            // count is a Long, so the average is integer division that drops the remainder: 7000
            // and 3001 steps give 10001 / 2 = 5000. A zero total gives null, which also covers an
            // empty range.
            StepsRawData(
                startOfDay,
                firstRecordTimezone.id,
                StepsSummary(
                    if (totalSteps == 0L) null else totalSteps / records.size,
                    records.size,
                    maxStepCountPerSource
                ),
                if (dayRanges.size > 1) emptyList() else sourceRecords
            )
        }.also {
            logger?.logInfo("Read ${it.size} steps days")
        }
    }

    /**
     * Reads oxygen saturation data and transforms into raw data (no aggregates).
     */
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readOxygenSaturation(dayRanges: ArrayList<TimeRange>): List<OxygenSaturationRawData> {
        // Follows the steps reader's shape: one read per range, records mapped to single-instant
        // source records, and the range start as the entry's time.
        logger?.logInfo("Reading oxygen saturation")

        return dayRanges.map { dayRange ->
            val records = readOxygenSaturation(dayRange.start, dayRange.end)

            // Each sample has one time, used for both start and end. percentage.value is passed
            // unchanged into each record and into the sum.
            val oxygenRecords = records.map { record ->
                SourceOxygenSaturationRecord(
                    HealthDataUtils.formatInstant(record.time, record.zoneOffset),
                    HealthDataUtils.formatInstant(record.time, record.zoneOffset),
                    record.percentage.value
                )
            }

            val firstRecordTimezone = records.firstOrNull()?.zoneOffset ?: OffsetTime.now().offset

            val startOfDay = HealthDataUtils.formatInstant(dayRange.start, firstRecordTimezone)

            // A zero total gives no average
            val totalPercentage = records.sumOf { it.percentage.value }

            // Readings of 95.0 and 97.0 give an average of 96.0. No readings give null and a count
            // of 0, and several ranges drop the per-record list.
            OxygenSaturationRawData(
                startOfDay,
                firstRecordTimezone.id,
                OxygenSaturationSummary(
                    if (totalPercentage == 0.0) null else totalPercentage / records.size,
                    records.size
                ),
                if (dayRanges.size > 1) emptyList() else oxygenRecords
            )
        }.also {
            logger?.logInfo("Read ${it.size} oxygen saturation days")
        }
    }

    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readActivitiesSummary(dayRanges: ArrayList<TimeRange>): List<ActivitiesSummaryRawData> {
        // Builds one ActivitiesSummaryRawData per day from eleven client-backed reads, run one
        // after another. One is a record read for steps and ten are aggregate readers. The list is
        // presized to the number of ranges.
        logger?.logInfo("Reading summary")
        val activitiesSummary = ArrayList<ActivitiesSummaryRawData>(dayRanges.size)
        // Captured once before the loop, so every day's timestamp uses the device offset in effect
        // at call time, even for days on the other side of an offset change.
        val offset = OffsetTime.now().offset

        for (dayRange in dayRanges) {
            val start = dayRange.start
            val end = dayRange.end

            // Step records are read only to compute the maximum count per source through
            // HealthDataUtils. No step total is stored in this summary.
            val steps = readSteps(start, end)
            val maxStepsCountPerSource = HealthDataUtils.maxStepCountPerSource(steps)
            val activeCaloriesBurned = readActiveCaloriesBurned(start, end)
            val totalCaloriesBurned = readAggregatedTotalCaloriesBurned(start, end)
            val distanceWalkingRunning = readTotalDistance(start, end)
            val elevationGainedGoal = readAggregatedElevationGained(start, end)
            val floorsClimbedGoal = readAggregatedFloorsClimbed(start, end)
            val maxHeartRateGoal = readAggregatedMaxHeartRate(start, end)
            val minHeartRate = readMinHeartRate(start, end)
            // The value kept in the ecgAverageHeartRate variable is the aggregated resting heart
            // rate maximum.
            val ecgAverageHeartRate = readRestingHeartRateMax(start, end)
            val avgHeartRateGoal = readAverageHeartRate(start, end)
            val averageBasalMetabolicRate = readAverageBasalMetabolicRate(start, end)

            // The arguments are positional, so their order must match the ActivitiesSummaryRawData
            // constructor; swapping two values of the same type would still compile. The timestamp
            // is the range start, formatted with the offset captured before the loop.
            activitiesSummary += ActivitiesSummaryRawData(
                HealthDataUtils.formatInstant(start, offset),
                avgHeartRateGoal,
                activeCaloriesBurned,
                averageBasalMetabolicRate,
                totalCaloriesBurned,
                distanceWalkingRunning,
                elevationGainedGoal,
                floorsClimbedGoal,
                maxHeartRateGoal,
                minHeartRate,
                ecgAverageHeartRate,
                maxStepsCountPerSource
            )
        }
        logger?.logInfo("Read ${activitiesSummary.size} summary days")
        return activitiesSummary
    }

    // Reads the active calories burned between two instants; a missing permission is logged and rethrown.
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readActiveCalories(
        start: Instant, end: Instant
    ): List<ActiveCaloriesBurnedRecord> {
        // Returns individual active-calories records. readCalories uses them for the per-record
        // list, the active average and the day's timezone. readActiveCaloriesBurned is the
        // aggregated counterpart.
        logger?.logDebug("Reading active calories burned...")
        return try {
            val request = ReadRecordsRequest(
                ActiveCaloriesBurnedRecord::class, timeRangeFilter = TimeRangeFilter.between(start, end)
            )
            val response = client.readRecords(request)
            response.records
        } catch (e: SecurityException) {
            if (logger != null) {
                RecordLogger.logPermissionNotGranted(ActiveCaloriesBurnedRecord::class.java, StringBuilder("Permissions not granted for "), logger)
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }


    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readBody(ranges: ArrayList<TimeRange>): List<BodyRawData> {
        // buildList takes ranges.size as a capacity hint and yields a read-only list. If any read
        // throws inside the block, no list is returned.
        return buildList(ranges.size) {
            logger?.logInfo("Reading body")
            ranges.forEach { range ->
                val weightRecords = readWeightRecords(range.start, range.end)
                val weightAverage = readAverageWeight(range.start, range.end)
                val heightRecords = readHeight(range.start, range.end)
                val heightAverage = readAverageHeight(range.start, range.end)
                val bodyFat = readBodyFat(range.start, range.end)
                val boneMass = readBoneMass(range.start, range.end)
                val bodyTemperature = readBodyTemperature(range.start, range.end)
                val bloodPressure = readBloodPressures(range.start, range.end)

                // The timestamp is the range end, formatted with the first bone mass record's
                // offset, or with the device's current offset when the range has no bone mass
                // data.
                val zoneOffset = boneMass.firstOrNull()?.zoneOffset ?: OffsetTime.now().offset
                val actionTime = HealthDataUtils.formatInstant(range.end, zoneOffset)
                // Individual metrics are only included when a single range is read
                val weight = Weight(
                    WeightStats(
                        average =  weightAverage,
                        count = weightRecords.size,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            // Per-record weights in kilograms, each formatted with its own offset.
                            // They are built only when a single range is read.
                            weightRecords.map {
                                WeightValue(
                                    time = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                                    weight = it.weight.inKilograms
                                )
                            }
                        }
                )
                val height = Height(
                    HeightStats(
                        average =  heightAverage,
                        count = heightRecords.size,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            // Per-record heights in meters, built only for a single range. The
                            // height count above uses the same record list.
                            heightRecords.map {
                                HeightValue(
                                    time = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                                    height = it.height.inMeters
                                )
                            }
                        }
                )

                // BMI, muscle mass, water percentage and skin temperature are built without data.
                // Their stats are null, and their list is either a single entry with a null value
                // for one range or empty for several ranges.
                val bmi = BMI(
                    BMIStats(
                        average =  null,
                        max =  null,
                    ),
                        metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            listOf(BMIValue(time = "", bmi = null))
                        }
                )
                // The percentage sum is divided by the record count only when the sum is non-zero,
                // so 20.0 and 22.0 give 21.0, and an empty list gives null with a count of 0.
                val bodyFatPercentage = BodyFatPercentage(
                    stats = BodyFatPercentageStats(
                        count = bodyFat.size,
                        average =  bodyFat.sumOf { it.percentage.value }.takeIf { it != 0.0 }?.div(bodyFat.size),
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            bodyFat.map {
                                BodyFatPercentageValue(
                                    time = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                                    percentage = it.percentage.value
                                )
                            }
                        }
                )

                // Bone mass follows the same zero-sum rule in kilograms: 2.8 and 3.0 give 2.9.
                val boneMassData = BoneMass(
                    stats = BoneMassStats(
                        count = boneMass.size,
                        average =  boneMass.sumOf { it.mass.inKilograms }.takeIf { it != 0.0 }?.div(boneMass.size),
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            boneMass.map {
                                BoneMassValue(
                                    time = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                                    boneMass = it.mass.inKilograms
                                )
                            }
                        }
                )

                val muscleMass = MuscleMass(
                    stats = MuscleMassStats(
                        count =  null,
                        average =  null,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            listOf(MuscleMassValue(time = "", muscleMass = null))
                        }
                )

                val waterPercentage = WaterPercentage(
                    stats = WaterPercentageStats(
                        count =  null,
                        average =  null,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            listOf(WaterPercentageValue(time = "", percentage = null))
                        }
                )

                val skinTemperature = SkinTemperature(
                    stats = SkinTemperatureStats(
                        count =  null,
                        average =  null,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            listOf(SkinTemperatureValue(time = "", temperature = null))
                        }
                )

                // Core temperature stats come from the body temperature records in Celsius, so
                // 36.6 and 37.0 give 36.8. The stats arguments are named, so their order here does
                // not matter.
                val coreTemperature = CoreTemperature(
                    stats = CoreTemperatureStats(
                        average =  bodyTemperature.sumOf { it.temperature.inCelsius }.takeIf { it != 0.0 }?.div(bodyTemperature.size),
                        count = bodyTemperature.size,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            bodyTemperature.map {
                                CoreTemperatureValue(
                                    time = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                                    temperature = it.temperature.inCelsius
                                )
                            }
                        }
                )

                // Systolic and diastolic are averaged independently with the same zero-sum guard.
                // Readings of 120/80 and 130/90 give 125.0 systolic and 85.0 diastolic.
                val bodyBloodPressure = BloodPressure(
                    BloodPressureStats(
                        diastolic =  bloodPressure.sumOf { it.diastolic.inMillimetersOfMercury }.takeIf { it != 0.0 }?.div(bloodPressure.size),
                        systolic =  bloodPressure.sumOf { it.systolic.inMillimetersOfMercury }.takeIf { it != 0.0 }?.div(bloodPressure.size),
                        count = bloodPressure.size,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            bloodPressure.map {
                                BloodPressureValue(
                                    time = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                                    systolic = it.systolic.inMillimetersOfMercury,
                                    diastolic = it.diastolic.inMillimetersOfMercury,
                                )
                            }
                        }
                )

                // One BodyRawData is added per range in input order, so the result lines up index
                // by index with ranges.
                add(
                    BodyRawData(
                        timestamp = actionTime,
                        weight = weight,
                        height = height,
                        bmi = bmi,
                        bodyFatPercentage = bodyFatPercentage,
                        boneMass = boneMassData,
                        muscleMass = muscleMass,
                        waterPercentage = waterPercentage,
                        skinTemperature = skinTemperature,
                        coreTemperature = coreTemperature,
                        bloodPressure = bodyBloodPressure
                    )
                )
            }
            // Logged inside buildList after the loop, so it appears only when every range was read
            // without throwing.
            logger?.logInfo("Finished reading body")
        }
    }

    // Builds one raw activity record per exercise session from its aggregated metrics,
    // heart rate variability and elevation data.
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readActivitiesStream(timeRanges: ArrayList<TimeRange>): List<ActivitiesStreamRawData> {
        // Only the first element of timeRanges is used, and first() throws NoSuchElementException
        // when the list is empty. Each exercise session in that range becomes one entry, in the
        // order the sessions are returned.
        logger?.logInfo("Reading activities stream")
        val timeRange = timeRanges.first()

        // All fourteen metrics go out in one aggregate call per session. A metric with no data in
        // the session's window reads back as null.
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
        // The aggregate is limited to the session's own start and end, and through
        // dataOriginFilter to the app that wrote the session, so other apps' data in the same
        // window does not enter these values. This aggregate call has no catch, so a
        // SecurityException from it propagates as is.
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
            // The HRV and elevation reads use the session window but no origin filter, so they
            // include samples from any app in that window.
            val hrv = readHeartRateVariability(
                exercise.startTime,
                exercise.endTime,
            )
            val averageHrv = HealthDataUtils.averageHeartRateVariability(hrv)
            val elevationGained = readElevationGained(exercise.startTime, exercise.endTime)

            // These are the largest and smallest elevation-gained values among the records, in
            // meters, and both are null when the session has no elevation records. Gains of 5.0,
            // 12.0 and 3.0 give 12.0 and 3.0.
            val maxAltitude = elevationGained.maxByOrNull { it.elevation.inMeters }?.elevation?.inMeters
            val minAltitude = elevationGained.minByOrNull { it.elevation.inMeters }?.elevation?.inMeters
            // The timezone id comes from the first elevation record's start offset, not from the
            // session's own offsets, which are used to format its start and end.
            val zoneOffset = elevationGained.firstOrNull()?.startZoneOffset ?: OffsetTime.now().offset
            // All arguments are positional. The type name comes from the platform's int-to-string
            // map, with an empty string for unmapped types. The duration is the whole seconds of
            // the aggregated Duration, and the step count is the aggregated Long.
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
            activitiesStream.add(activityData)
        }
        logger?.logInfo("Read ${activitiesStream.size} activities stream")
        return activitiesStream
    }

    @Suppress("MagicNumber")
    suspend fun readSleepData(): List<SleepRawData> {
        // Takes no range: the window is derived from the device clock and default zone on every
        // call. Only the session read translates SecurityException. The aggregate and the stage
        // and HRV reads below call the client directly, so a SecurityException there propagates
        // unchanged.
        logger?.logInfo("Reading sleep sessions")
        // Sessions between noon three days ago and noon yesterday
        val lastDay = ZonedDateTime.now()
            .truncatedTo(ChronoUnit.DAYS)
            .minusDays(1)
            .withHour(12)
        // With the clock at 09:30 on day 10, lastDay is noon on day 9 and firstDay is noon on day
        // 7, a two-day span counted in local dates.
        val firstDay = lastDay.minusDays(2L)
        val sleepData = mutableListOf<SleepRawData>()
        readSleepSessions(firstDay.toInstant(), lastDay.toInstant()).forEach { session ->
            val timeRangeFilter = TimeRangeFilter.between(session.startTime, session.endTime)
            // Sleep duration and the heart rate minimum, average and maximum are aggregated over
            // the session's exact start and end with no origin filter, so heart rate from any app
            // during the session counts.
            val aggregateRequest = AggregateRequest(
                setOf(
                    SleepSessionRecord.SLEEP_DURATION_TOTAL,
                    HeartRateRecord.BPM_MIN,
                    HeartRateRecord.BPM_AVG,
                    HeartRateRecord.BPM_MAX,
                ),
                timeRangeFilter,
            )
            val aggregateData = client.aggregate(aggregateRequest)
            // Stage and HRV records are read with the same filter as the aggregate, so all three
            // describe the same window.
            val sleepStages = client.readRecords(
                ReadRecordsRequest(
                    SleepStageRecord::class,
                    timeRangeFilter,
                ),
            )
            val hrvRecords = client.readRecords(
                ReadRecordsRequest(
                    HeartRateVariabilityRmssdRecord::class,
                    timeRangeFilter,
                ),
            )
            // The stage durations come from HealthDataUtils over the stage records, and the total
            // is the aggregated sleep duration in whole seconds. The arguments are positional, so
            // their order fixes which field gets each value. The final count is the number of
            // stage records.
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
            // Each stage becomes a Level with its own formatted start and end and its platform
            // stage name, or an empty string for unmapped stage values.
            val records = sleepStages.records.map {
                Level(
                    HealthDataUtils.formatInstant(it.startTime, it.startZoneOffset),
                    HealthDataUtils.formatInstant(it.endTime, it.endZoneOffset),
                    SleepStageRecord.STAGE_TYPE_INT_TO_STRING_MAP[it.stage] ?: "",
                )
            }
            // The timezone string is the session's start offset id, or empty when the session has
            // no start offset.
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
        // BPM_MIN narrowed to Int, or null when no heart rate samples fall in the range.
        // readActivitiesSummary stores it as the day's minimum.
        logger?.logDebug("Reading aggregated min heart rate...")
        try {
            val aggregateRequest = AggregateRequest(
                metrics = setOf(HeartRateRecord.BPM_MIN),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            return client.aggregate(aggregateRequest)[HeartRateRecord.BPM_MIN]?.toInt()
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated min heart rate")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    // Suspend readers that aggregate resting heart rate and total calories over a time range.

    /**
     * Reads the aggregated average resting heart rate from Health Connect between [startTime] and [endTime].
     */
    suspend fun readRestingAverageHeartRate(startTime: Instant, endTime: Instant): Long? {
        // RestingHeartRateRecord.BPM_AVG is a separate metric from HeartRateRecord.BPM_AVG and
        // covers only resting heart rate records. readHeartRate puts it into the resting summary.
        logger?.logDebug("Reading aggregated resting average heart rate...")
        return try {
            val response = client.aggregate(
                AggregateRequest(
                    metrics = setOf(RestingHeartRateRecord.BPM_AVG),
                    timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                )
            )
            response[RestingHeartRateRecord.BPM_AVG]
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated resting average heart rate")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Reads the aggregated maximum resting heart rate from Health Connect between [startTime] and [endTime].
     */
    suspend fun readRestingHeartRateMax(startTime: Instant, endTime: Instant): Long? {
        // Returns the resting maximum as a Long, or null without data. The error path logs a
        // generic line and throws the permissions-not-granted exception, as the other aggregate
        // readers do.
        logger?.logDebug("Reading aggregated resting heart rate...")
        return try {
            val response = client.aggregate(
                AggregateRequest(
                    metrics = setOf(RestingHeartRateRecord.BPM_MAX),
                    timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                )
            )
            response[RestingHeartRateRecord.BPM_MAX]
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated resting heart rate")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Reads the aggregated total calories burned from Health Connect between [startTime] and [endTime].
     */
    suspend fun readAggregatedTotalCaloriesBurned(startTime: Instant, endTime: Instant): Double? {
        // ENERGY_TOTAL converted to kilocalories, or null when there is no total-calories data.
        // readActivitiesSummary stores it per day, while readCalories uses the individual records
        // from readTotalCaloriesBurned instead.
        logger?.logDebug("Reading aggregated total calories burned...")
        return try {
            val response =
                client.aggregate(
                    AggregateRequest(
                        metrics = setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )
            response[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated total calories burned")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }
}
