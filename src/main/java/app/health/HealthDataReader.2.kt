package app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.permissions.HealthLogger
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import java.time.Instant
import kotlin.Lazy

class HealthDataReader(
    private val context: Context,
    private val logger: HealthLogger?,
    clientLazy: Lazy<HealthConnectClient>,
    private val permissions: Set<HealthPermission>
) {

    /**
     * Delegates to the injected Lazy, so the client is only created on the first read, not when
     * the reader is constructed.
     */
    val client by clientLazy

    /**
     * Stays null until checkAvailability runs. The read methods never consult it, so calling them
     * does not depend on it being set.
     */
    var availability: HealthConnectAvailability? = null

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
        logger?.logDebug("Reading weight...")
        return try {
            // Only SecurityException, which Health Connect throws when the read permission is
            // missing, is turned into the permission exception. Any other failure reaches the
            // caller unchanged.
            client.readRecords(
                ReadRecordsRequest(
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    recordType = WeightRecord::class
                )
            ).records
        } catch (e: SecurityException) {
            // The permission message is built by RecordLogger only when a logger exists. Without
            // one, the exception is still thrown but nothing is logged.
            if (logger != null) {
                RecordLogger.log(WeightRecord::class.java, StringBuilder("Permissions not granted for "), logger)
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    fun checkAvailability() {
        logger?.logInfo("Checking Health Connect availability...")
        // The provider check only gives two outcomes here: INSTALLED or NOT_INSTALLED.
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
        logger?.logDebug("Reading aggregated average height...")
        return try {
            val request = AggregateRequest(
                metrics = setOf(HeightRecord.HEIGHT_AVG),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            // The aggregate result holds no entry when the range has no height data. The safe call
            // then returns null rather than 0.0.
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
        logger?.logDebug("Reading aggregated average weight...")
        return try {
            val request = AggregateRequest(
                metrics = setOf(WeightRecord.WEIGHT_AVG),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            // The value is in kilograms. It is null, not zero, when no weight was recorded between
            // start and end.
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
        logger?.logDebug("Reading aggregated average heart rate...")
        return try {
            val request = AggregateRequest(
                metrics = setOf(HeartRateRecord.BPM_AVG),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            // BPM_AVG is already a Long of beats per minute, so unlike the other aggregates no
            // unit conversion is applied. Null means no samples in the range.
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
        logger?.logDebug("Reading aggregated basal metabolic rate...")
        return try {
            val request = AggregateRequest(
                metrics = setOf(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            // The requested metric is the total of basal calories over the range, not an average.
            // It is read in kilocalories and is null when there is no data.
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
    suspend fun readDistance(start: Instant, end: Instant): Double? {
        logger?.logDebug("Reading aggregated distance...")
        return try {
            val request = AggregateRequest(
                metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            // Total distance across all records in the range, in meters. For example, two walks of
            // 1.2 km and 800 m give 2000.0.
            client.aggregate(request)[DistanceRecord.DISTANCE_TOTAL]?.inMeters
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated distance")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }
}
