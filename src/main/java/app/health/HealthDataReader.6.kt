package app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.network.request.ActiveCaloriesBurned
import com.zenledor.network.request.ActiveCaloriesRecord
import com.zenledor.network.request.ActiveCaloriesSummary
import com.zenledor.network.request.CaloriesRawData
import com.zenledor.network.request.DistanceRawData
import com.zenledor.network.request.DistanceRecord
import com.zenledor.network.request.DistanceSummary
import com.zenledor.network.request.TotalCaloriesBurned
import com.zenledor.network.request.TotalCaloriesRecord
import com.zenledor.network.request.TotalCaloriesSummary
import app.permissions.HealthLogger
import app.time.TimeRange
import util.HealthDataUtils
import java.time.OffsetTime

class HealthDataReader(
    private val context: Context,
    private val logger: HealthLogger?,
    private val clientLazy: Lazy<HealthConnectClient>,
    private val permissions: Set<HealthPermission>
) {
    /**
     * This must be assigned before it is read, or lateinit throws.
     */
    lateinit var availability: HealthConnectAvailability

    // Aggregation data
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readCalories(
        months: ArrayList<TimeRange>
    ): List<CaloriesRawData> {
        logger?.logInfo("Reading calories")
        val rawDataList = mutableListOf<CaloriesRawData>()
        
        // An empty list of ranges returns an empty result.
        for (month in months) {
            val totalRecords = readTotalCaloriesBurned(month.start, month.end)
            val totalRecordsData = totalRecords.map {
                TotalCaloriesRecord(
                    HealthDataUtils.formatInstant(it.startTime, it.startZoneOffset),
                    HealthDataUtils.formatInstant(it.endTime, it.endZoneOffset),
                    it.energy.inKilocalories
                )
            }
            val activeRecords = readActiveCalories(month.start, month.end)
            val activeRecordsData = activeRecords.map {
                ActiveCaloriesRecord(
                    HealthDataUtils.formatInstant(it.startTime, it.startZoneOffset),
                    HealthDataUtils.formatInstant(it.endTime, it.endZoneOffset),
                    it.energy.inKilocalories
                )
            }
            // Basal records feed only the average rate in kcal per day. The basal total comes from
            // the aggregate.
            val basalRecords = readBasalMetabolicRates(month.start, month.end)

            // Get aggregate totals from Health Connect
            val aggregateRequest = androidx.health.connect.client.request.AggregateRequest(
                metrics = setOf(
                    androidx.health.connect.client.records.BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL,
                    androidx.health.connect.client.records.ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL
                ),
                timeRangeFilter = androidx.health.connect.client.time.TimeRangeFilter.between(
                    month.start, month.end
                )
            )
            // Totals come from Health Connect's aggregation, not from summing the records read
            // above. Either total is null when nothing is available for the range.
            val aggregateResponse = getClient().aggregate(aggregateRequest)
            val totalBasalCalories =
                aggregateResponse[androidx.health.connect.client.records.BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL]
            val totalActiveCalories =
                aggregateResponse[androidx.health.connect.client.records.ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]

            // Get timezone from first record or use current default
            val firstRecord = activeRecords.firstOrNull()
            // The offset comes from the first active-calories record, or the device's current
            // offset when there is none, so a range with no active records is stamped in local
            // time.
            val timezone = firstRecord?.startZoneOffset ?: OffsetTime.now().offset
            // Each entry is stamped with the end of its range, not its start.
            val endDateStr = HealthDataUtils.formatInstant(month.end, timezone)
            val timezoneStr = timezone.id

            //average basal metabolic rate, null when the sum is zero
            val averageBasalMetabolicRateValue =
                basalRecords.sumOf { it.basalMetabolicRate.inKilocaloriesPerDay }.let { sum ->
                    if (sum == 0.0) null else sum / basalRecords.size
                }

            // One entry is added per range even when it has no records. Averages are per record:
            // two records of 200 and 300 kcal give 250. A zero sum gives null rather than 0, which
            // also covers an empty list and avoids dividing by zero.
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
                        personalRecords = if (months.size > 1) emptyList() else totalRecordsData
                    ),
                    activeCaloriesBurned = ActiveCaloriesBurned(
                        summary = ActiveCaloriesSummary(
                            activeRecords.sumOf { it.energy.inKilocalories }.let { sum ->
                                if (sum == 0.0) null else sum / activeRecords.size
                            },
                            activeRecords.size,
                            totalActiveCalories?.inKilocalories
                        ),
                        personalRecords = if (months.size > 1) emptyList() else activeRecordsData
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
        months: ArrayList<TimeRange>
    ): List<DistanceRawData> {
        logger?.logInfo("Reading distance")
        val rawDataList = mutableListOf<DistanceRawData>()
        for (month in months) {
            // The total comes from a separate read, so it need not equal the sum of the records
            // below.
            val totalDistanceInMeters = readTotalDistance(month.start, month.end)
            val distanceRecords = readDistanceRecords(month.start, month.end)
            val distanceRecordsData = distanceRecords.map {
                DistanceRecord(
                    HealthDataUtils.formatInstant(it.startTime, it.startZoneOffset),
                    HealthDataUtils.formatInstant(it.endTime, it.endZoneOffset),
                    it.distance.inMeters,
                )
            }

            // As with calories, the first record's offset is used, or the device's current offset
            // when the range has none.
            val firstRecord = distanceRecords.firstOrNull()
            val timezone = firstRecord?.startZoneOffset ?: OffsetTime.now().offset
            val endDateStr = HealthDataUtils.formatInstant(month.end, timezone)
            val timezoneStr = timezone.id

            // Per-record lists are sent only when a single range was asked for. With several
            // ranges, only the summaries are filled.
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
                    personalRecords = if (months.size > 1) emptyList() else distanceRecordsData
                )
            )
        }

        logger?.logInfo("Read ${rawDataList.size} distance days")
        return rawDataList
    }

}
