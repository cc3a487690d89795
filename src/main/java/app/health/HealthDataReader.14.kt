package app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.permissions.HealthLogger
import com.zenledor.SpikeExceptions
import java.time.Instant

// Suspend readers that aggregate resting heart rate and total calories over a time range.
class HealthDataReader(
    val context: Context,
    val logger: HealthLogger?,
    val permissions: Set<HealthPermission>
) {

    /**
     * Reads the aggregated average resting heart rate from Health Connect between [startTime] and [endTime].
     */
    suspend fun readRestingAverageHeartRate(startTime: Instant, endTime: Instant): Long? {
        logger?.logDebug("Reading aggregated resting average heart rate...")
        return try {
            // Creating the client inside the try means a SecurityException from it is also
            // reported as the permissions error.
            val healthConnectClient: HealthConnectClient = getClient()
            val response = healthConnectClient.aggregate(
                AggregateRequest(
                    metrics = setOf(RestingHeartRateRecord.BPM_AVG),
                    timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                )
            )
            // The result holds null for this metric when no records fall in the range, so callers
            // get null rather than zero.
            response[RestingHeartRateRecord.BPM_AVG]
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated resting average heart rate")
            // Only SecurityException, thrown when a read permission is missing, becomes the
            // permissions error; any other failure propagates unchanged, and the cause is not
            // attached.
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Reads the aggregated maximum resting heart rate from Health Connect between [startTime] and [endTime].
     */
    suspend fun readRestingHeartRateMax(startTime: Instant, endTime: Instant): Long? {
        logger?.logDebug("Reading aggregated resting heart rate...")
        return try {
            val healthConnectClient: HealthConnectClient = getClient()
            val response = healthConnectClient.aggregate(
                AggregateRequest(
                    metrics = setOf(RestingHeartRateRecord.BPM_MAX),
                    timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                )
            )
            // As with the average, no records in the range yields null here.
            response[RestingHeartRateRecord.BPM_MAX]
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated resting heart rate")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /**
     * Reads the aggregated total calories burned from Health Connect between [startTime] and [endTime].
     */
    suspend fun readTotalCaloriesBurned2(startTime: Instant, endTime: Instant): Double? {
        logger?.logDebug("Reading aggregated total calories burned...")
        return try {
            val healthConnectClient: HealthConnectClient = getClient()
            val response =
                healthConnectClient.aggregate(
                    AggregateRequest(
                        metrics = setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )
            // The energy total is returned in kilocalories; when no records fall in the range it
            // stays null instead of becoming 0.0.
            response[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories
        } catch (e: SecurityException) {
            logger?.logError("Error reading aggregated total calories burned")
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

}
