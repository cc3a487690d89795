package app.health

import android.content.Context
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.permissions.HealthLogger
import com.zenledor.SpikeExceptions
import java.time.Instant

// Reads health data from Health Connect: aggregated readings (elevation, floors, max heart rate)
// and record reads (basal metabolic rate, blood pressure, body fat).
internal class HealthDataReader(
    val context: Context,
    val logger: HealthLogger?,
    val permissions: Set<HealthPermission>
) {
    /**
     * Returns the total elevation in whole meters, or null when the response holds no value for
     * this metric. Only SecurityException is translated; any other failure from the client
     * propagates unchanged.
     */
    suspend fun readAggregatedElevationGained(startTime: Instant, endTime: Instant): Int? {
        logger?.logDebug("Reading aggregated elevation gained...")
        try {
            val aggregateRequest = AggregateRequest(
                metrics = setOf(ElevationGainedRecord.ELEVATION_GAINED_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            val response = getClient().aggregate(aggregateRequest)
            // inMeters is a Double, and toInt truncates toward zero, so 12.9 m becomes 12.
            return response[ElevationGainedRecord.ELEVATION_GAINED_TOTAL]?.inMeters?.toInt()
        } catch (ex: SecurityException) {
            logger?.logError("Error reading aggregated elevation gained")
            // The caught SecurityException is not attached, so callers see only the permission
            // exception.
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Returns null when the response holds no floors total for the range.
     */
    suspend fun readAggregatedFloorsClimbed(startTime: Instant, endTime: Instant): Int? {
        logger?.logDebug("Reading aggregated floors climbed...")
        try {
            val aggregateRequest = AggregateRequest(
                metrics = setOf(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            val response = getClient().aggregate(aggregateRequest)
            // The floors total is a Double; toInt truncates, so 3.7 floors becomes 3.
            return response[FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL]?.toInt()
        } catch (ex: SecurityException) {
            logger?.logError("Error reading aggregated floors climbed")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readAggregatedMaxHeartRate(startTime: Instant, endTime: Instant): Int? {
        logger?.logDebug("Reading aggregated max heart rate...")
        try {
            val aggregateRequest = AggregateRequest(
                metrics = setOf(HeartRateRecord.BPM_MAX),
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            val response = getClient().aggregate(aggregateRequest)
            // BPM_MAX is a Long, and toInt narrows it to Int; null passes through when no heart
            // rate exists in the range.
            return response[HeartRateRecord.BPM_MAX]?.toInt()
        } catch (ex: SecurityException) {
            logger?.logError("Error reading aggregated max heart rate")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Returns the records from one read response for the range; the list is empty when nothing
     * matches.
     */
    suspend fun readBasalMetabolicRates(startTime: Instant, endTime: Instant): List<BasalMetabolicRateRecord> {
        logger?.logDebug("Reading basal metabolic rate...")
        try {
            val request = ReadRecordsRequest(
                recordType = BasalMetabolicRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            return getClient().readRecords(request).records
        } catch (ex: SecurityException) {
            // The permission message is written only when a logger was supplied, but the exception
            // below is thrown either way.
            logger?.let {
                RecordLogger.logForRecordType(
                    BasalMetabolicRateRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readBloodPressures(startTime: Instant, endTime: Instant): List<BloodPressureRecord> {
        logger?.logDebug("Reading blood pressure...")
        try {
            val request = ReadRecordsRequest(
                recordType = BloodPressureRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            return getClient().readRecords(request).records
        } catch (ex: SecurityException) {
            logger?.let {
                RecordLogger.logForRecordType(
                    BloodPressureRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    suspend fun readBodyFat(startTime: Instant, endTime: Instant): List<BodyFatRecord> {
        logger?.logDebug("Reading body fat...")
        try {
            val request = ReadRecordsRequest(
                recordType = BodyFatRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            return getClient().readRecords(request).records
        } catch (ex: SecurityException) {
            logger?.let {
                RecordLogger.logForRecordType(
                    BodyFatRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

}
