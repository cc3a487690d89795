/*
 * Checks three HealthDataUtils helpers: splitting a range into local days, picking the busiest
 * source's step total, and writing instants as ISO timestamps with an offset.
 */
package util

import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import com.zenledor.SpikeExceptions
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HealthDataUtilsTest {
    private fun at(s: String) = OffsetDateTime.parse(s)

    @Test
    fun splitIntoDaysCutsAtLocalMidnightAndAllowsAtMostSevenDays() {
        val to = at("2024-03-03T15:00+02:00")
        // Mar 1 10:00 to Mar 3 15:00 at +02:00 gives three pieces: Mar 1 from 10:00, all of Mar 2,
        // and Mar 3 up to 15:00.
        val days = HealthDataUtils.splitIntoDays(at("2024-03-01T10:00+02:00"), to)
        assertEquals(3, days.size)
        assertEquals(at("2024-03-01T10:00+02:00").toInstant(), days[0].start)
        for (i in 0 until 2) {
            // Each piece ends one nanosecond before the next local midnight, and the next piece
            // starts at that midnight, so the pieces touch without overlapping.
            assertEquals(at("2024-03-0${i + 2}T00:00+02:00").minusNanos(1).toInstant(), days[i].end)
            assertEquals(days[i].end.plusNanos(1), days[i + 1].start)
        }
        assertEquals(to.toInstant(), days[2].end)

        // Mar 1 00:00 to Mar 7 23:00 spans seven days and is accepted. Reaching 01:00 on Mar 8
        // touches an eighth day and throws.
        assertEquals(7, HealthDataUtils.splitIntoDays(at("2024-03-01T00:00Z"), at("2024-03-07T23:00Z")).size)
        assertThrows(SpikeExceptions.SpikeInvalidDateRangeException::class.java) {
            HealthDataUtils.splitIntoDays(at("2024-03-01T00:00Z"), at("2024-03-08T01:00Z"))
        }
    }

    @Test
    fun maxStepCountPerSourceTakesTheSourceWithTheLargestSum() {
        val t = Instant.parse("2024-03-01T08:00:00Z")
        fun steps(app: String, n: Long) = StepsRecord(t, null, t.plusSeconds(60), null, n, Metadata(DataOrigin(app)))
        // Per-origin sums are 1200 + 800 = 2000 for a and 1500 for b, so the result is 2000. With
        // no records the result is 0.
        assertEquals(2000L, HealthDataUtils.maxStepCountPerSource(listOf(steps("a", 1200), steps("b", 1500), steps("a", 800))))
        assertEquals(0L, HealthDataUtils.maxStepCountPerSource(emptyList()))
    }

    @Test
    fun formatInstantWritesOffsetOrZ() {
        val t = Instant.parse("2024-03-01T10:15:30.123Z")
        // Non-UTC offsets are written as +02:00 and UTC as Z. toIsoTimestamp formats an
        // OffsetDateTime the same way.
        assertEquals("2024-03-01T12:15:30.123+02:00", HealthDataUtils.formatInstant(t, ZoneOffset.ofHours(2)))
        assertEquals("2024-03-01T10:15:30.123Z", HealthDataUtils.formatInstant(t, ZoneOffset.UTC))
        assertEquals("2024-03-01T05:15:30.123-05:00", OffsetDateTime.ofInstant(t, ZoneOffset.ofHours(-5)).toIsoTimestamp())
    }
}
