package app.health

import android.content.Context
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.permissions.HealthLogger
import com.zenledor.SpikeExceptions
import java.time.Instant

/**
 * Every read method follows the same steps: log, read one record type over the given range, and
 * turn a SecurityException into SpikePermissionsNotGrantedException. Adding a record type means
 * repeating all three steps with that type.
 */
class HealthDataReader(
    private val context: Context,
    private val logger: HealthLogger? = null,
    private val permissions: Set<HealthPermission>
) {

    /** Read body temperature records over the given time range. */
    suspend fun readBodyTemperature(
        startTime: Instant,
        endTime: Instant
    ): List<BodyTemperatureRecord> {
        logger?.logDebug("Reading body temperature...")

        try {
            // TimeRangeFilter.between requires startTime to be before endTime. An equal or
            // reversed pair throws IllegalArgumentException, which is not caught here and reaches
            // the caller.
            val response =
                getClient().readRecords(
                    ReadRecordsRequest(
                        BodyTemperatureRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )

            // An empty list means no records fell in the range; it is returned as is, not treated
            // as an error.
            return response.records
        } catch (e: SecurityException) {
            // Logging is skipped when no logger was supplied, but the exception below is thrown
            // either way.
            logger?.let {
                // A new builder is passed on each failure, so the prefix text never carries over
                // between calls.
                RecordLogger.logWithRecordName(
                    BodyTemperatureRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            // A SecurityException from the read becomes the SDK's permissions exception without
            // the original attached. Failures of any other type pass through unchanged.
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /** Read bone mass records over the given time range. */
    suspend fun readBoneMass(
        startTime: Instant,
        endTime: Instant
    ): List<BoneMassRecord> {
        logger?.logDebug("Reading bone mass...")

        try {
            // Same range precondition and error mapping as readBodyTemperature.
            val response =
                getClient().readRecords(
                    ReadRecordsRequest(
                        BoneMassRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )

            return response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logWithRecordName(
                    BoneMassRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }

    /** Read distance records over the given time range. */
    suspend fun readDistance(
        startTime: Instant,
        endTime: Instant
    ): List<DistanceRecord> {
        logger?.logDebug("Reading distance...")

        try {
            // Same range precondition and error mapping as readBodyTemperature.
            val response =
                getClient().readRecords(
                    ReadRecordsRequest(
                        DistanceRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )

            return response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logWithRecordName(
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
        logger?.logDebug("Reading elevation gained...")

        try {
            // Same range precondition and error mapping as readBodyTemperature.
            val response =
                getClient().readRecords(
                    ReadRecordsRequest(
                        ElevationGainedRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )

            return response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logWithRecordName(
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
        logger?.logDebug("Reading exercise sessions...")

        try {
            // Same range precondition and error mapping as readBodyTemperature.
            val response =
                getClient().readRecords(
                    ReadRecordsRequest(
                        ExerciseSessionRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )

            return response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logWithRecordName(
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
        logger?.logDebug("Reading glucose...")

        try {
            // Same range precondition and error mapping as readBodyTemperature.
            val response =
                getClient().readRecords(
                    ReadRecordsRequest(
                        BloodGlucoseRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                    )
                )

            return response.records
        } catch (e: SecurityException) {
            logger?.let {
                RecordLogger.logWithRecordName(
                    BloodGlucoseRecord::class.java,
                    StringBuilder("Permissions not granted for "),
                    it
                )
            }
            throw SpikeExceptions.SpikePermissionsNotGrantedException
        }
    }
}
