package app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.network.request.BreathingRawData
import com.zenledor.network.request.BreathingRecord
import com.zenledor.network.request.BreathingSummary
import app.permissions.HealthLogger
import app.time.TimeRange
import util.HealthDataUtils
import java.time.Instant
import java.time.OffsetTime

// Reads heart rate, heart rate variability, height and active calories from Health Connect,
// checks that permissions are granted, and assembles breathing data.
internal class HealthDataReader(
    private val context: Context,
    private val logger: HealthLogger?,
    private val clientLazy: Lazy<HealthConnectClient>,
    private val permissions: Set<HealthPermission>,
) {
    private var availability: HealthConnectAvailability = HealthConnectAvailability(context, logger)


    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readHeartRate(start: Instant, end: Instant): List<HeartRateRecord> {
        logger?.logDebug("Reading heart rate...")
        return try {
            val heartRates = getClient().readRecords(
                ReadRecordsRequest(HeartRateRecord::class, TimeRangeFilter.between(start, end))
            )
            heartRates.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogging.logPermissionsNotGranted(HeartRateRecord::class.java, StringBuilder("Permissions not granted for "), it)
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }


    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readHeartRateVariability(start: Instant, end: Instant): List<HeartRateVariabilityRmssdRecord> {
        logger?.logDebug("Reading heart rate variability...")
        return try {
            val hrv = getClient().readRecords(
                ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, TimeRangeFilter.between(start, end))
            )
            hrv.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogging.logPermissionsNotGranted(HeartRateVariabilityRmssdRecord::class.java, StringBuilder("Permissions not granted for "), it)
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }


    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readHeight(start: Instant, end: Instant): List<HeightRecord> {
        logger?.logDebug("Reading height...")
        return try {
            val response = getClient().readRecords(
                ReadRecordsRequest(HeightRecord::class, TimeRangeFilter.between(start, end))
            )
            response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogging.logPermissionsNotGranted(HeightRecord::class.java, StringBuilder("Permissions not granted for "), it)
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }


    suspend fun hasAllPermissions(): Boolean {
        logger?.logInfo("Checking if all permissions are granted...")
        // True only when every requested permission is granted. An empty requested set gives true.
        return getClient().permissionController.getGrantedPermissions(permissions).containsAll(permissions)
    }


    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readActiveCaloriesBurned(start: Instant, end: Instant): Double? {
        logger?.logDebug("Reading aggregated active calories burned...")
        return try {
            val request = AggregateRequest(
                metrics = setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end)
            )
            val response = getClient().aggregate(request)
            // Null when the range holds no active calories data, so callers can tell "no data"
            // apart from zero.
            response[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories
        } catch (e: SecurityException) {
            // Unlike the record reads, this path only logs a generic error, not the record type.
            logger?.logError("Error reading aggregated active calories burned")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }


    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readBreathingData(timeRanges: ArrayList<TimeRange>): List<BreathingRawData> {
        logger?.logInfo("Reading breathing")
        val breathingRawData = mutableListOf<BreathingRawData>()

        // Each range yields exactly one entry, in the same order as the input, even when it has no
        // records.
        for (timeRange in timeRanges) {
            val records = readRespiratoryRate(timeRange.startTime, timeRange.endTime)

            val breathingRecords = records.map {
                BreathingRecord(
                    HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                    HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                    it.rate
                )
            }

            // Samples with a null value count as 0 in the total.
            val cumulativeValue = breathingRecords.sumOf { it.value ?: 0.0 }

            // Without records, the device's current offset is used so the entry still gets a
            // timestamp and zone id.
            val tzOffset = records.firstOrNull()?.zoneOffset ?: OffsetTime.now().offset

            val breathingSummary = BreathingSummary(
                if (records.sumOf { it.rate } == 0.0) null else records.sumOf { it.rate } / records.size,
                breathingRecords.size,
                cumulativeValue,
            )

            // Per-sample data is only included when a single time range was requested
            val breathingEntry = BreathingRawData(
                HealthDataUtils.formatInstant(timeRange.endTime, tzOffset),
                tzOffset.id,
                breathingSummary,
                if (timeRanges.size > 1) emptyList() else breathingRecords
            )

            breathingRawData.add(breathingEntry)
        }

        logger?.logInfo("Read ${breathingRawData.size} breathing days")

        return breathingRawData
    }
}
