// Stand-in for the Health Connect client API (the early API isn't served; the on-device provider can't run here).
package androidx.health.connect.client.units

/** A quantity held in one base unit; equal by that value. */
abstract class Measure<U : Measure<U>> internal constructor(internal val base: Double, private val symbol: String) {
    override fun equals(other: Any?) = other != null && other::class == this::class && (other as Measure<*>).base == base
    override fun hashCode() = base.hashCode()
    override fun toString() = "$base $symbol"
}

/**
 * Each unit class in this stub takes and gives only one unit, while the library's classes also
 * convert others, such as calories and joules for Energy, miles for Length, pounds for Mass or
 * fahrenheit for Temperature.
 */
class Energy private constructor(value: Double) : Measure<Energy>(value, "kcal") {
    val inKilocalories: Double get() = base
    companion object { fun kilocalories(value: Double) = Energy(value) }
}

class Length private constructor(value: Double) : Measure<Length>(value, "m") {
    val inMeters: Double get() = base
    companion object { fun meters(value: Double) = Length(value) }
}

class Mass private constructor(value: Double) : Measure<Mass>(value, "kg") {
    val inKilograms: Double get() = base
    companion object { fun kilograms(value: Double) = Mass(value) }
}

class Percentage(val value: Double) : Measure<Percentage>(value, "%")

class Power private constructor(value: Double) : Measure<Power>(value, "W") {
    val inWatts: Double get() = base
    /** 1 W = 86400 J/day = 86400 / 4184 kcal/day. */
    val inKilocaloriesPerDay: Double get() = base * 86_400.0 / 4_184.0
    companion object { fun watts(value: Double) = Power(value) }
}

class Pressure private constructor(value: Double) : Measure<Pressure>(value, "mmHg") {
    val inMillimetersOfMercury: Double get() = base
    companion object { fun millimetersOfMercury(value: Double) = Pressure(value) }
}

class Temperature private constructor(value: Double) : Measure<Temperature>(value, "°C") {
    val inCelsius: Double get() = base
    companion object { fun celsius(value: Double) = Temperature(value) }
}

class Velocity private constructor(value: Double) : Measure<Velocity>(value, "m/s") {
    val inMetersPerSecond: Double get() = base
    companion object { fun metersPerSecond(value: Double) = Velocity(value) }
}

class BloodGlucose private constructor(value: Double) : Measure<BloodGlucose>(value, "mmol/L") {
    val millimolesPerLiter: Double get() = base
    companion object { fun millimolesPerLiter(value: Double) = BloodGlucose(value) }
}
