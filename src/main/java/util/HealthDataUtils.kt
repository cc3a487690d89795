package util

import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.SleepStageRecord
import androidx.health.connect.client.records.StepsRecord
import app.permissions.HealthLogger
import app.time.TimeRange
import com.zenledor.SpikeExceptions
import java.time.Instant
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit

internal object HealthDataUtils {
    internal fun parseDateTime(
        dateTimeString: String,
        logger: HealthLogger?,
    ): OffsetDateTime {
        try {
            return OffsetDateTime.parse(dateTimeString)
        } catch (e: DateTimeParseException) {
            logger?.logError("Error parsing date string: $dateTimeString. Using current time instead.")
            return OffsetDateTime.now()
        }
    }

    internal fun sleepStageDuration(
            sleepStages: List<SleepStageRecord>,
            sleepStageType: Int,
    ): Long =
        sleepStages.fold(0L) { acc, stage ->
            acc + if (stage.stage == sleepStageType)
                (stage.endTime.epochSecond - stage.startTime.epochSecond)
                else 0L
        }

    internal fun averageHeartRateVariability(hrvRecords: List<HeartRateVariabilityRmssdRecord>): Double? {
        var hrvSum = 0.0
        hrvRecords.forEach{ hrv ->
            hrvSum  += hrv.heartRateVariabilityMillis
        }
        return if (hrvSum == 0.0) null else hrvSum / hrvRecords.size
    }

    internal fun formatInstant(instant: Instant, zoneOffset: ZoneOffset?): String {
        // Create a formatter that includes optional milliseconds and the timezone offset or 'Z'
        val isoFormatter = DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .appendFraction(ChronoField.MILLI_OF_SECOND, 2, 3, true) // Optional milliseconds
            // optional milliseconds with 2-3 digits
            .appendOffset("+HH:MM", "Z")
            .toFormatter()

        val offset = zoneOffset ?: OffsetTime.now().offset
        return OffsetDateTime.ofInstant(instant, offset)
            .format(isoFormatter)
            .replace(" ", "T")
    }

    internal fun formatDateTime(dateTime: OffsetDateTime): String {
        // Create a formatter that includes optional milliseconds and the timezone offset or 'Z'
        val isoFormatter = DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .appendFraction(ChronoField.MILLI_OF_SECOND, 2, 3, true) // Optional milliseconds
            .appendOffset("+HH:MM", "Z")
            .toFormatter()

        return dateTime.format(isoFormatter).replace(" ", "T")
    }

    internal fun maxStepCountPerSource(stepList: List<StepsRecord>): Long {
        // Group steps by source id
        val stepsBySource = mutableMapOf<String, MutableList<StepsRecord>>()

        stepList.forEach { stepRecord ->
            val sourceId = stepRecord.metadata.dataOrigin.packageName
            stepsBySource.getOrPut(sourceId) { mutableListOf() }.add(stepRecord)
        }

        var maxCount = 0L

        // Sum step counts per source and find the source with the highest total
        for ((_, records) in stepsBySource) {
            var count = 0L
            for (record in records) {
                count += record.count
            }
            if (count > maxCount) {
                maxCount = count
            }
        }

        return maxCount
    }

    internal fun splitIntoDays(startDate: OffsetDateTime?, endDate: OffsetDateTime?): ArrayList<TimeRange> {
        val periods = arrayListOf<TimeRange>()
        var periodStart = startDate ?: OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS)
        val end = endDate ?: OffsetDateTime.now()

        // loop until we reach end of the period
        while (periodStart.truncatedTo(ChronoUnit.DAYS).isBefore(end.truncatedTo(ChronoUnit.DAYS))) {
            val periodEnd = periodStart.plusDays(1).truncatedTo(ChronoUnit.DAYS)

            // reduce time by 1ns
            val effectivePeriodEnd = periodEnd.minusNanos(1)

            // add the new period
            periods.add(TimeRange(periodStart.toInstant(), effectivePeriodEnd.toInstant()))

            // set the next period to start at the beginning of the next day
            periodStart = periodEnd
        }

        // add the last period, ending at the end date
        periods.add(TimeRange(periodStart.toInstant(), end.toInstant()))

        // more than 7 periods is an invalid range
        if(periods.size>7)
            throw SpikeExceptions.SpikeInvalidDateRangeException

        return periods
    }
}

internal fun OffsetDateTime.toIsoTimestamp(): String = HealthDataUtils.formatDateTime(this)
