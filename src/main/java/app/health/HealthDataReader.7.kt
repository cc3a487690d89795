package app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import app.permissions.HealthLogger
import app.time.TimeRange
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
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
import com.zenledor.network.request.RestingHeartRate
import com.zenledor.network.request.RestingHeartRateSummary
import com.zenledor.network.request.RestingHeartRateValue
import java.time.OffsetTime
import util.HealthDataUtils

// This file shows part of the class HealthDataReader. This part reads glucose and
// heart rate data from Health Connect and turns the records into the app's raw data.
// Members used here, declared in other parts:
//   suspend fun readBloodGlucose(start: Instant, end: Instant): List<BloodGlucoseRecord>
//   suspend fun readHeartRateRecords(start: Instant, end: Instant): List<HeartRateRecord>
//   suspend fun readHeartRateVariability(start: Instant, end: Instant): List<HeartRateVariabilityRmssdRecord>
//   suspend fun readAverageHeartRate(start: Instant, end: Instant): Long?
//   suspend fun readRestingHeartRate(start: Instant, end: Instant): List<RestingHeartRateRecord>
//   suspend fun readRestingAverageHeartRate(start: Instant, end: Instant): Long?
internal class HealthDataReader internal constructor(
    private val context: Context,
    private val logger: HealthLogger?,
    private val clientLazy: Lazy<HealthConnectClient>,
    private val permissions: Set<HealthPermission>
) {
    private lateinit var availability: HealthConnectAvailability

    
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readGlucose(requests: ArrayList<TimeRange>): List<GlucoseRawData> {
        logger?.logInfo("Reading glucose")

        // One entry is produced per range, in the same order. Per-sample records are kept only
        // when a single range is requested; with several ranges, only summaries are returned.
        return requests.map { request ->
            val records = readBloodGlucose(request.start, request.end)

            val samples = records.map {
                // Glucose readings are single instants, so start and end are formatted from the
                // same time.
                GlucoseRecord(
                    HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                    endTime = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                    mmolDL = it.level.millimolesPerLiter
                )
            }

            // The first record's offset is used for the whole range. With no records, the device's
            // current offset is used, so empty ranges still get a timezone.
            val zoneOffset = records.firstOrNull()?.zoneOffset ?: OffsetTime.now().offset
            val startTime = HealthDataUtils.formatInstant(request.end, zoneOffset)
            val timezone = zoneOffset.id

            // Create Glucose summary
            val averageMMolDl = records.sumOf { it.level.millimolesPerLiter }
                .takeIf { it != 0.0 }
                ?.let { it / records.size }
            // averageMMolDl is null when there are no records, or when the levels add up to
            // exactly 0.0. Because of this, records.size is never a zero divisor. For example,
            // readings of 5.0 and 7.0 give 12.0 / 2 = 6.0.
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
                records = if (requests.size > 1) emptyList() else samples
            )
        }.also {
            // The count is the number of ranges read, not the number of samples.
            logger?.logInfo("Read ${it.size} glucose days")
        }
    }

    

    
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readHeartRate(requests: ArrayList<TimeRange>): List<HeartRateRawData> {
        logger?.logInfo("Reading heart")

        return requests.map { request ->
            val averageHeartRateRest = readAverageHeartRate(request.start, request.end)

            // Read all heart rate records
            val heartRateRecords = readHeartRateRecords(request.start, request.end)

            // Each record runs its own average query over its own start and end, so the number of
            // reads grows with the record count. beatsPerMinute may be null when that query
            // returns nothing.
            val hearts = heartRateRecords.map {
                HeartRateValue(
                    HealthDataUtils.formatInstant(it.startTime, it.startZoneOffset),
                    endTime = HealthDataUtils.formatInstant(it.endTime, it.endZoneOffset),
                    beatsPerMinute = readAverageHeartRate(it.startTime, it.endTime)
                )
            }

            // Read heart rate variability records
            val hrvRecords = readHeartRateVariability(request.start, request.end)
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

            val restingHeartRate = readRestingAverageHeartRate(request.start, request.end)
            val restingHeartRateRecords = readRestingHeartRate(request.start, request.end)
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
            val heartRateVariabilitySummary =
                HeartRateVariabilitySummary(
                    averageHeartRateVariabilityMillis = avgHRVRMSSD,
                    timezone = null,
                    totalRecords = heartRateVariability.size
                )

            // The offset comes from the first heart rate record only, even though HRV and resting
            // records may carry different offsets. With no heart rate records, the device's
            // current offset is used.
            val zoneOffset =
                heartRateRecords.firstOrNull()?.startZoneOffset ?: OffsetTime.now().offset
            val startTime = HealthDataUtils.formatInstant(request.end, zoneOffset)
            val timezone = zoneOffset.id

            // As with glucose, record lists are emptied when more than one range is requested. The
            // totalRecords values in the summaries still report the full counts.
            HeartRateRawData(
                startTime,
                timezone,
                coreHeartRate = HeartRate(
                    summary = heartRateSummary,
                    records = if (requests.size > 1) emptyList() else hearts
                ),
                restingHeartRate = RestingHeartRate(
                    summary = RestingHeartRateSummary(
                        avgRestingHeartRate = restingHeartRate,
                        totalRecords = restingHeartRates.size
                    ),
                    records = if (requests.size > 1) emptyList() else restingHeartRates,
                ),
                heartRateVariability = HeartRateVariability(
                    summary = heartRateVariabilitySummary,
                    records = if (requests.size > 1) emptyList() else heartRateVariability
                )
            )
        }.also {
            // One entry per requested range, matching the input order.
            logger?.logInfo("Read ${it.size} heart days")
        }
    }

    
}
