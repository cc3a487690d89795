package app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import app.permissions.HealthLogger
import app.time.TimeRange
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.network.request.ActivitiesSummaryRawData
import java.time.OffsetTime
import util.HealthDataUtils

class HealthDataReader(
    val context: Context,
    val logger: HealthLogger?,
    val clientLazy: Lazy<HealthConnectClient?>,
    val permissions: Set<HealthPermission>
) {
    var availability: HealthConnectAvailability? = null

    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readActivitiesSummary(sleepIntervals: ArrayList<TimeRange>): List<ActivitiesSummaryRawData> {
        logger?.logInfo("Reading summary")
        val activitiesSummary = ArrayList<ActivitiesSummaryRawData>(sleepIntervals.size)
        // The offset is read once, before the loop, so every entry is formatted with the device's
        // current offset. An interval that falls on the other side of a daylight-saving change
        // still gets today's offset.
        val offset = java.time.OffsetTime.now().offset

        // An empty list returns an empty result with no reads. Otherwise there is one entry per
        // interval, in input order. Reads run one after another, so the cost grows with each
        // interval.
        for (sleepInterval in sleepIntervals) {
            val start = sleepInterval.start
            val end = sleepInterval.end

            val steps = readSteps(start, end)
            val maxStepsCountPerSource = HealthDataUtils.maxStepCountPerSource(steps)
            val activeCaloriesBurned = readActiveCaloriesBurned(start, end)
            val totalCaloriesBurned = readTotalCaloriesBurned2(start, end)
            val distanceWalkingRunning = readDistance(start, end)
            val elevationGainedGoal = readAggregatedElevationGained(start, end)
            val floorsClimbedGoal = readAggregatedFloorsClimbed(start, end)
            val maxHeartRateGoal = readAggregatedMaxHeartRate(start, end)
            val minHeartRate = readMinHeartRate(start, end)
            val ecgAverageHeartRate = readRestingHeartRateMax(start, end)
            val avgHeartRateGoal = readAverageHeartRate(start, end)
            val averageBasalMetabolicRate = readAverageBasalMetabolicRate(start, end)

            // Arguments are positional, so this order must match the constructor's parameter
            // order.
            activitiesSummary += ActivitiesSummaryRawData(
                HealthDataUtils.formatInstant(start, offset),
                avgHeartRateGoal,
                activeCaloriesBurned,
                averageBasalMetabolicRate,
                totalCaloriesBurned,
                distanceWalkingRunning,
                elevationGainedGoal,
                floorsClimbedGoal,
                maxHeartRateGoal,
                minHeartRate,
                ecgAverageHeartRate,
                maxStepsCountPerSource
            )
        }
        logger?.logInfo("Read ${activitiesSummary.size} summary days")
        return activitiesSummary
    }
}
