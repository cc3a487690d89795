package app.health

import android.content.Context
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.permissions.HealthLogger
import com.zenledor.SpikeExceptions
import java.time.Instant

class HealthDataReader(val context: Context, val logger: HealthLogger? = null, val permissions: Set<HealthPermission> = emptySet()) {
    // Reads the active calories burned between two instants; a missing permission is logged and rethrown.
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readActiveCalories(
        start: Instant, end: Instant
    ): List<ActiveCaloriesBurnedRecord> {
        logger?.logDebug("Reading active calories burned...")
        return try {
            val request = ReadRecordsRequest(
                ActiveCaloriesBurnedRecord::class, timeRangeFilter = TimeRangeFilter.between(start, end)
            )
            val response = getClient().readRecords(request)
            response.records
        } catch (e: SecurityException) {
            // Logging happens only when a logger was supplied, but the exception below is thrown
            // either way.
            if (logger != null) {
                RecordLogger.logSecurityViolation(ActiveCaloriesBurnedRecord::class.java, StringBuilder("Permissions not granted for "), logger)
            }
            // A SecurityException from the read is rethrown as
            // SpikePermissionsNotGrantedException, matching the @Throws declaration; any other
            // exception passes through unchanged.
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }
}
