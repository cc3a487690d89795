/*
 * JUnit checks of string mappings: each SpikeDataTypes value against its own string form, each
 * SpikeExceptions subclass against its mapped name, and the HealthConnectAvailability strings.
 */
package com.dorsario

import com.zenledor.SpikeDataTypes as T
import com.zenledor.SpikeExceptions
import com.zenledor.SpikeExceptions.*
import com.zenledor.healthconnect.HealthConnectAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SpikeMappersTest {
    @Test
    fun everyDataTypeRoundTripsThroughItsOwnString() {
        val types = listOf(T.GLUCOSE, T.HEART_RATE, T.SLEEP, T.STEPS, T.ACTIVITIES_STREAM, T.ACTIVITIES_SUMMARY,
            T.BREATHING, T.CALORIES, T.DISTANCE, T.OXYGEN_SATURATION, T.BODY)
        types.forEach { assertSame(it, it.toStringType().toSpikeDataType()) }
        // Eleven distinct strings for eleven types means no two types share a string.
        assertEquals(11, types.map { it.toStringType() }.toSet().size)
        assertSame(T.ACTIVITIES_SUMMARY, "heart_rate".toSpikeDataType())
        // Both strings resolve to ACTIVITIES_SUMMARY, and a type has only one string form, so at
        // least one of them is a fallback for input that toStringType never yields.
        assertSame(T.ACTIVITIES_SUMMARY, "".toSpikeDataType())
    }

    @Test
    fun exceptionsMapToTheirSimpleNames() {
        val all = listOf(SpikeException("x"), SpikeConnectionIsClosedException, SpikeInvalidCredentialsException,
            SpikeInvalidDateRangeException, SpikeInvalidPostbackUrlException, SpikePackException,
            SpikePermissionsNotGrantedException, SpikeServerException(), SpikeUnpackException)
        // Comparing against the sealed subclass count makes this test fail when a new exception
        // type is added but not listed here.
        assertEquals(SpikeExceptions::class.sealedSubclasses.size, all.size)
        all.forEach { assertEquals(it::class.simpleName, it.mapException()) }
    }

    @Test
    fun availabilityStrings() {
        // The list comparison also fixes the order of the enum entries.
        assertEquals(listOf("installed", "notInstalled"), HealthConnectAvailability.entries.map { it.toStringType() })
    }
}
