package app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.WeightRecord
import app.permissions.HealthLogger
import app.time.TimeRange
import com.zenledor.SpikeExceptions
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.network.request.BMI
import com.zenledor.network.request.BMIStats
import com.zenledor.network.request.BMIValue
import com.zenledor.network.request.BloodPressure
import com.zenledor.network.request.BloodPressureStats
import com.zenledor.network.request.BloodPressureValue
import com.zenledor.network.request.BodyFatPercentage
import com.zenledor.network.request.BodyFatPercentageStats
import com.zenledor.network.request.BodyFatPercentageValue
import com.zenledor.network.request.BodyRawData
import com.zenledor.network.request.BoneMass
import com.zenledor.network.request.BoneMassStats
import com.zenledor.network.request.BoneMassValue
import com.zenledor.network.request.CoreTemperature
import com.zenledor.network.request.CoreTemperatureStats
import com.zenledor.network.request.CoreTemperatureValue
import com.zenledor.network.request.Height
import com.zenledor.network.request.HeightStats
import com.zenledor.network.request.HeightValue
import com.zenledor.network.request.MuscleMass
import com.zenledor.network.request.MuscleMassStats
import com.zenledor.network.request.MuscleMassValue
import com.zenledor.network.request.SkinTemperature
import com.zenledor.network.request.SkinTemperatureStats
import com.zenledor.network.request.SkinTemperatureValue
import com.zenledor.network.request.WaterPercentage
import com.zenledor.network.request.WaterPercentageStats
import com.zenledor.network.request.WaterPercentageValue
import com.zenledor.network.request.Weight
import com.zenledor.network.request.WeightStats
import com.zenledor.network.request.WeightValue
import util.HealthDataUtils
import java.time.OffsetTime
import java.time.ZoneOffset
import kotlin.Lazy

/**
 * Builds body summaries from Health Connect records. Because the client is held as a Lazy, it is
 * only created the first time its value is read.
 */
class HealthDataReader(
    @JvmField val context: Context,
    @JvmField val logger: HealthLogger?,
    @JvmField val clientLazy: Lazy<HealthConnectClient>,
    @JvmField val permissions: Set<HealthPermission>
) {

    @JvmField
    var availability: HealthConnectAvailability? = null

    /**
     * Kotlin has no checked exceptions, so this annotation is what lets Java callers catch the
     * permissions exception.
     */
    @Throws(SpikeExceptions.SpikePermissionsNotGrantedException::class)
    suspend fun readBody(ranges: ArrayList<TimeRange>): List<BodyRawData> {
        // One BodyRawData is added per range, in the order of the ranges. An empty list of ranges
        // gives an empty result after logging both messages.
        return buildList(ranges.size) {
            logger?.logInfo("Reading body")
            ranges.forEach { range ->
                val weightRecords = readWeightRecords(range.start, range.end)
                // Weight and height averages come from their own reads, not from the records
                // listed below, while their counts are the number of records returned.
                val weightAverage = readAverageWeight(range.start, range.end)
                val heightRecords = readHeight(range.start, range.end)
                val heightAverage = readAverageHeight(range.start, range.end)
                val bodyFat = readBodyFat(range.start, range.end)
                val boneMass = readBoneMass(range.start, range.end)
                val bodyTemperature = readBodyTemperature(range.start, range.end)
                val bloodPressure = readBloodPressures(range.start, range.end)

                // Records carry their own offsets, but the batch timestamp uses the first
                // bone-mass record's offset. With no bone-mass record in the range, it falls back
                // to the device's current offset, so the same range can be stamped differently on
                // different devices.
                val zoneOffset = boneMass.firstOrNull()?.zoneOffset ?: java.time.OffsetTime.now().offset
                // Each entry is stamped with the end of its range, not the start.
                val actionTime = HealthDataUtils.formatInstant(range.end, zoneOffset)
                // Individual metrics are only included when a single range is read
                val weight = Weight(
                    WeightStats(
                        average =  weightAverage,
                        count = weightRecords.size,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            // Each value keeps its record's own offset, which can differ from the
                            // offset used for the entry timestamp.
                            weightRecords.mapIndexed { _, it ->
                                WeightValue(
                                    time = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                                    weight = it.weight.inKilograms
                                )
                            }
                        }
                )
                val height = Height(
                    HeightStats(
                        average =  heightAverage,
                        count = heightRecords.size,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            heightRecords.mapIndexed { _, it ->
                                HeightValue(
                                    time = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                                    height = it.height.inMeters
                                )
                            }
                        }
                )

                val bmi = BMI(
                    BMIStats(
                        average =  null,
                        max =  null,
                    ),
                        metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            // For a single range this metric always has exactly one placeholder
                            // entry with an empty time and a null value, never an empty list. With
                            // several ranges it is empty like the others.
                            listOf(BMIValue(time = "", bmi = null))
                        }
                )
                val bodyFatPercentage = BodyFatPercentage(
                    stats = BodyFatPercentageStats(
                        count = bodyFat.size,
                        average =  bodyFat.sumOf { it.percentage.value }.takeIf { it != 0.0 }?.div(bodyFat.size),
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            bodyFat.mapIndexed { _, it ->
                                BodyFatPercentageValue(
                                    time = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                                    percentage = it.percentage.value
                                )
                            }
                        }
                )

                val boneMassData = BoneMass(
                    stats = BoneMassStats(
                        count = boneMass.size,
                        average =  boneMass.sumOf { it.mass.inKilograms }.takeIf { it != 0.0 }?.div(boneMass.size),
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            boneMass.mapIndexed { _, it ->
                                BoneMassValue(
                                    time = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                                    boneMass = it.mass.inKilograms
                                )
                            }
                        }
                )

                // Muscle mass, water percentage and skin temperature are never read here. Their
                // stats are always null, whatever the range holds.
                val muscleMass = MuscleMass(
                    stats = MuscleMassStats(
                        count =  null,
                        average =  null,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            listOf(MuscleMassValue(time = "", muscleMass = null))
                        }
                )

                val waterPercentage = WaterPercentage(
                    stats = WaterPercentageStats(
                        count =  null,
                        average =  null,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            listOf(WaterPercentageValue(time = "", percentage = null))
                        }
                )

                val skinTemperature = SkinTemperature(
                    stats = SkinTemperatureStats(
                        count =  null,
                        average =  null,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            listOf(SkinTemperatureValue(time = "", temperature = null))
                        }
                )

                val coreTemperature = CoreTemperature(
                    stats = CoreTemperatureStats(
                        average =  bodyTemperature.sumOf { it.temperature.inCelsius }.takeIf { it != 0.0 }?.div(bodyTemperature.size),
                        count = bodyTemperature.size,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            bodyTemperature.mapIndexed { _, it ->
                                CoreTemperatureValue(
                                    time = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                                    temperature = it.temperature.inCelsius
                                )
                            }
                        }
                )

                val bodyBloodPressure = BloodPressure(
                    BloodPressureStats(
                        diastolic =  bloodPressure.sumOf { it.diastolic.inMillimetersOfMercury }.takeIf { it != 0.0 }?.div(bloodPressure.size),
                        systolic =  bloodPressure.sumOf { it.systolic.inMillimetersOfMercury }.takeIf { it != 0.0 }?.div(bloodPressure.size),
                        count = bloodPressure.size,
                    ),
                    metrics =
                        if (ranges.size > 1) emptyList()
                        else {
                            bloodPressure.mapIndexed { _, it ->
                                BloodPressureValue(
                                    time = HealthDataUtils.formatInstant(it.time, it.zoneOffset),
                                    systolic = it.systolic.inMillimetersOfMercury,
                                    diastolic = it.diastolic.inMillimetersOfMercury,
                                )
                            }
                        }
                )

                add(
                    BodyRawData(
                        timestamp = actionTime,
                        weight = weight,
                        height = height,
                        bmi = bmi,
                        bodyFatPercentage = bodyFatPercentage,
                        boneMass = boneMassData,
                        muscleMass = muscleMass,
                        waterPercentage = waterPercentage,
                        skinTemperature = skinTemperature,
                        coreTemperature = coreTemperature,
                        bloodPressure = bodyBloodPressure
                    )
                )
            }
            // If any read throws, the exception leaves before this line, so the finish message is
            // never logged and no partial list is returned.
            logger?.logInfo("Finished reading body")
        }
    }
}
