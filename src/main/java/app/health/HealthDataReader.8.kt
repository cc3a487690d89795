package app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.StepsRecord
import model.TimeRange
import app.permissions.HealthLogger
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.network.request.OxygenSaturationRawData
import com.zenledor.network.request.OxygenSaturationSummary
import com.zenledor.network.request.StepsRawData
import com.zenledor.network.request.StepsSummary
import java.time.OffsetTime
import util.HealthDataUtils
import com.zenledor.network.request.OxygenSaturationRecord as SourceOxygenSaturationRecord
import com.zenledor.network.request.StepsRecord as SourceStepsRecord

/**
 * Reads health data from Health Connect and transforms into raw data (no aggregates).
 * Returns one raw data object per day with a summary; individual records are only
 * included when a single day is requested.
 */
class HealthDataReader(
    val context: Context,
    val logger: HealthLogger?,
    val clientLazy: Lazy<HealthConnectClient>,
    val permissions: Set<HealthPermission>
) {
    lateinit var healthConnectAvailability: HealthConnectAvailability

    /**
     * Reads steps data and transforms into raw data (no aggregates).
     */
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readSteps(dayRanges: ArrayList<TimeRange>): List<StepsRawData> {
        logger?.logInfo("Reading steps")
        
        // Output has one entry per range, in input order, including empty days.
        return dayRanges.map { dayRange ->
            val records = readSteps(dayRange.start, dayRange.end)
            
            val sourceRecords = records.map { record ->
                SourceStepsRecord(
                    HealthDataUtils.formatInstant(record.startTime, record.startZoneOffset),
                    HealthDataUtils.formatInstant(record.endTime, record.endZoneOffset),
                    record.count,
                    record.metadata.dataOrigin.packageName
                )
            }
            
            val maxStepCountPerSource = HealthDataUtils.maxStepCountPerSource(records)
            
            // The whole day is formatted with the first record's offset; a day with no records
            // falls back to the device's current offset.
            val firstRecordTimezone = records.firstOrNull()?.startZoneOffset 
                ?: java.time.OffsetTime.now().offset
            
            val startOfDay = HealthDataUtils.formatInstant(dayRange.start, firstRecordTimezone)

            // A zero total gives no average
            val totalSteps = records.sumOf { it.count }
            
            // Integer division truncates the per-record average, so 10 steps over 3 records gives
            // 3. An empty day has a zero total, so the zero check also keeps records.size from
            // being a zero divisor.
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
        logger?.logInfo("Reading oxygen saturation")

        return dayRanges.map { dayRange ->
            val records = readOxygenSaturation(dayRange.start, dayRange.end)

            // Saturation is a point-in-time sample, so its start and end are both record.time.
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

            // The average is a plain mean of the percentages, so 97.0 and 95.0 give 96.0. The zero
            // check also covers an empty day, where records.size is zero.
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
}
