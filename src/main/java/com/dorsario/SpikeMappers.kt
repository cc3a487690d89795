/*
 * Maps Spike SDK exceptions, data types and Health Connect availability to plain string tags, maps
 * those tags back to data types, and converts epoch milliseconds to a local offset date-time. The
 * two data-type mappers mirror each other for the eleven listed types. Unknown values fall back to
 * the activities summary type instead of failing.
 */
package com.dorsario

import com.zenledor.SpikeDataTypes
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.model.SpikeData
import com.zenledor.model.SpikeDataType
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Returns the variant's simple name. The when has no else branch, so it must cover every exception
 * variant to compile. The is checks match subclasses, while the other branches compare against
 * singleton objects.
 */
fun SpikeExceptions.mapException(): String {
    return when (this) {
        is SpikeExceptions.SpikeException -> "SpikeException"
        SpikeExceptions.SpikeConnectionIsClosedException -> "SpikeConnectionIsClosedException"
        SpikeExceptions.SpikeInvalidCredentialsException -> "SpikeInvalidCredentialsException"
        SpikeExceptions.SpikeInvalidDateRangeException -> "SpikeInvalidDateRangeException"
        SpikeExceptions.SpikeInvalidPostbackUrlException -> "SpikeInvalidPostbackUrlException"
        SpikeExceptions.SpikePackException -> "SpikePackException"
        SpikeExceptions.SpikePermissionsNotGrantedException -> "SpikePermissionsNotGrantedException"
        is SpikeExceptions.SpikeServerException -> "SpikeServerException"
        SpikeExceptions.SpikeUnpackException -> "SpikeUnpackException"
    }
}
/**
 * Heart rate maps to "heart", not "heart_rate". Any unlisted type becomes "activities_summary", so
 * it comes back from toSpikeDataType as ACTIVITIES_SUMMARY.
 */
fun SpikeDataType<out SpikeData>.toStringType(): String {
    return when (this) {
        SpikeDataTypes.GLUCOSE -> "glucose"
        SpikeDataTypes.HEART_RATE -> "heart"
        SpikeDataTypes.SLEEP -> "sleep"
        SpikeDataTypes.STEPS -> "steps"
        SpikeDataTypes.ACTIVITIES_STREAM -> "activities_stream"
        SpikeDataTypes.ACTIVITIES_SUMMARY -> "activities_summary"
        SpikeDataTypes.BREATHING -> "breathing"
        SpikeDataTypes.CALORIES -> "calories"
        SpikeDataTypes.DISTANCE -> "distance"
        SpikeDataTypes.OXYGEN_SATURATION -> "oxygen_saturation"
        SpikeDataTypes.BODY -> "body"
        else -> "activities_summary"
    }
}

/**
 * Matching is exact and case-sensitive. For example, "Heart" or "heart_rate" returns
 * ACTIVITIES_SUMMARY rather than throwing.
 */
fun String.toSpikeDataType(): SpikeDataType<out SpikeData> {
    return when (this) {
        "glucose" -> SpikeDataTypes.GLUCOSE
        "heart" -> SpikeDataTypes.HEART_RATE
        "sleep" -> SpikeDataTypes.SLEEP
        "steps" -> SpikeDataTypes.STEPS
        "activities_stream" -> SpikeDataTypes.ACTIVITIES_STREAM
        "activities_summary" -> SpikeDataTypes.ACTIVITIES_SUMMARY
        "breathing" -> SpikeDataTypes.BREATHING
        "calories" -> SpikeDataTypes.CALORIES
        "distance" -> SpikeDataTypes.DISTANCE
        "oxygen_saturation" -> SpikeDataTypes.OXYGEN_SATURATION
        "body" -> SpikeDataTypes.BODY
        else -> SpikeDataTypes.ACTIVITIES_SUMMARY
    }
}
/**
 * Uses the system default zone at the time of the call. For example, 0 millis in a UTC+2 zone
 * gives 1970-01-01T02:00+02:00.
 */
fun Long.millisToOffsetDataTime(): OffsetDateTime {
    val instant = Instant.ofEpochMilli(this)
    val zoneId = ZoneId.systemDefault()
    return OffsetDateTime.ofInstant(instant, zoneId)
}
/**
 * The availability tags use camelCase ("notInstalled"), unlike the snake_case data-type tags.
 */
fun HealthConnectAvailability.toStringType(): String {
    return when (this) {
        HealthConnectAvailability.INSTALLED -> "installed"
        HealthConnectAvailability.NOT_INSTALLED -> "notInstalled"
    }
}
