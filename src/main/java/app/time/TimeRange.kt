package app.time

import java.time.Instant

/**
 * One period to read, such as one day of a requested range.
 */
data class TimeRange(val start: Instant, val end: Instant)
