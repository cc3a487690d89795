// Stand-in for the Health Connect client API (the early API isn't served; the on-device provider can't run here).
package androidx.health.connect.client.time

import java.time.Instant

/** The half-open range [startTime, endTime). */
class TimeRangeFilter private constructor(val startTime: Instant, val endTime: Instant) {
    internal fun contains(time: Instant) = !time.isBefore(startTime) && time.isBefore(endTime)

    override fun toString() = "TimeRangeFilter[$startTime, $endTime)"

    companion object {
        fun between(startTime: Instant, endTime: Instant): TimeRangeFilter {
            require(startTime.isBefore(endTime)) { "startTime $startTime must be before endTime $endTime" }
            return TimeRangeFilter(startTime, endTime)
        }
    }
}
