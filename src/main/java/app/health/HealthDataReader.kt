package app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.permissions.HealthLogger
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import java.time.Instant
import kotlin.Lazy

// Reads oxygen saturation, respiratory rate, resting heart rate, sleep sessions,
// steps and total calories burned from Health Connect, logging each read and
// throwing SpikePermissionsNotGrantedException when permission is missing.
internal class HealthDataReader(
    val context: Context,
    val logger: HealthLogger?,
    val clientLazy: Lazy<HealthConnectClient>,
    val permissions: Set<HealthPermission>
) {

    var availability: HealthConnectAvailability? = null

    /**
     * Returns the oxygen saturation records between startTime and endTime, or an empty list when
     * none exist. A missing permission surfaces as SpikePermissionsNotGrantedException.
     */
    suspend fun readOxygenSaturation(
        startTime: Instant,
        endTime: Instant
    ): List<OxygenSaturationRecord> {
        //region Local variable definitions

        val localLogger = logger

        //endregion

        localLogger?.logDebug("Reading oxygen saturation...")

        // Only SecurityException is mapped here. Any other failure from building the request or
        // reading records reaches the caller unchanged.
        return try {
            val request = ReadRecordsRequest(
                recordType = OxygenSaturationRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            // The client is fetched inside the try, so a SecurityException raised while obtaining
            // or using it is reported the same way as a refused read.
            getClient()
                .readRecords(request)
                .records
        } catch (secureException: SecurityException) {
            // Logging happens only when a logger was supplied. The exception below is thrown
            // either way, so a null logger changes nothing but output.
            localLogger?.let {
                // A fresh StringBuilder with the common prefix is passed on each call, so no text
                // carries over between failed reads.
                RecordLogger.logPermissionNotGranted(
                    OxygenSaturationRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            // The original SecurityException is not chained. Callers only ever see the shared
            // permission exception, so the specific record type appears only in the log line
            // above.
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Same contract as readOxygenSaturation, for respiratory rate records.
     */
    suspend fun readRespiratoryRate(
        startTime: Instant,
        endTime: Instant
    ): List<RespiratoryRateRecord> {
        //region Local variable definitions

        val localLogger = logger

        //endregion

        localLogger?.logDebug("Reading respiratory rate...")

        return try {
            val request = ReadRecordsRequest(
                recordType = RespiratoryRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            getClient()
                .readRecords(request)
                .records
        } catch (secureException: SecurityException) {
            // Inside this block localLogger and it are the same non-null logger.
            localLogger?.let {
                RecordLogger.logPermissionNotGranted(
                    RespiratoryRateRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    localLogger
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Same contract as readOxygenSaturation, for resting heart rate records.
     */
    suspend fun readRestingHeartRate(
        startTime: Instant,
        endTime: Instant
    ): List<RestingHeartRateRecord> {
        //region Local variable definitions

        val localLogger = logger

        //endregion

        localLogger?.logDebug("Reading resting heart rate...")

        return try {
            val request = ReadRecordsRequest(
                recordType = RestingHeartRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            getClient()
                .readRecords(request)
                .records
        } catch (secureException: SecurityException) {
            localLogger?.let {
                RecordLogger.logPermissionNotGranted(
                    RestingHeartRateRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    localLogger
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Same contract as readOxygenSaturation, for sleep session records.
     */
    suspend fun readSleepSessions(
        startTime: Instant,
        endTime: Instant
    ): List<SleepSessionRecord> {
        //region Local variable definitions

        val localLogger = logger

        //endregion

        localLogger?.logDebug("Reading sleep session...")

        return try {
            val request = ReadRecordsRequest(
                recordType = SleepSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            getClient()
                .readRecords(request)
                .records
        } catch (secureException: SecurityException) {
            localLogger?.let {
                RecordLogger.logPermissionNotGranted(
                    SleepSessionRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    localLogger
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Same contract as readOxygenSaturation, for step count records.
     */
    suspend fun readSteps(
        startTime: Instant,
        endTime: Instant
    ): List<StepsRecord> {
        //region Local variable definitions

        val localLogger = logger

        //endregion

        localLogger?.logDebug("Reading steps...")

        return try {
            val request = ReadRecordsRequest(
                recordType = StepsRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            getClient()
                .readRecords(request)
                .records
        } catch (secureException: SecurityException) {
            localLogger?.let {
                RecordLogger.logPermissionNotGranted(
                    StepsRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    localLogger
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Same contract as readOxygenSaturation, for total calories burned records.
     */
    suspend fun readTotalCaloriesBurned(
        startTime: Instant,
        endTime: Instant
    ): List<TotalCaloriesBurnedRecord> {
        //region Local variable definitions

        val localLogger = logger

        //endregion

        localLogger?.logDebug("Reading total calories burned...")

        return try {
            val request = ReadRecordsRequest(
                recordType = TotalCaloriesBurnedRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            getClient()
                .readRecords(request)
                .records
        } catch (secureException: SecurityException) {
            localLogger?.let {
                RecordLogger.logPermissionNotGranted(
                    TotalCaloriesBurnedRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    localLogger
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

}
