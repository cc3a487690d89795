/*
 * Runs every data type end to end under Robolectric, through the in-memory Health Connect store,
 * the local data API server and a real SpikeConnection, and checks each entry against a
 * hand-worked result. All record times are hours after today's midnight (from). Two origins, a and
 * b, show whether a second app's data is added, dropped or chosen between. setUp must install the
 * provider before anything is inserted. The server address travels in the spike.api.url system
 * property, which tearDown clears again.
 */
package com.zenledor

import android.app.Application
import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.*
import com.zenledor.model.SpikeData
import com.zenledor.model.SpikeDataType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import spikeapi.SpikeApiServer
import support.Host
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/** Each type read from inserted records, sent to the data API stand-in and returned as computed there. */
@RunWith(RobolectricTestRunner::class)
class ExtractDataTest {
    private lateinit var app: Application
    /**
     * A fresh server is started for each test and closed in tearDown.
     */
    private lateinit var server: SpikeApiServer
    /**
     * Midnight today in the system default offset. Every record time and the default range start
     * from here, and to is 12 hours later, so ranged requests cover 00:00 to 12:00.
     */
    private val from = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS)
    private val to = from.plusHours(12)
    /**
     * This offset is given as the zone of every record, so record times and the asked range share
     * one local day.
     */
    private val zo = from.offset
    /**
     * These are the two origins used to test how sources are combined. Records default to a.
     */
    private val a = Metadata(DataOrigin("com.a"))
    private val b = Metadata(DataOrigin("com.b"))

    /** 2000 kcal a day, so 1000 kcal over the 12 hours asked. */
    private val bmr2000 = Power.watts(2000 * 4184.0 / 86400)

    /**
     * The provider package goes in first because the stub client's getOrCreate throws
     * IllegalStateException without it, and Host.insert goes through getOrCreate.
     */
    @Before fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Host.installProvider(app)
        server = Host.startServer()
    }

    /**
     * Clearing the property set by Host.startServer keeps later tests from reaching this closed
     * server.
     */
    @After fun tearDown() {
        server.close()
        System.clearProperty("spike.api.url")
    }

    /**
     * Gives the instant h hours and m minutes after from. A negative h reaches into yesterday, so
     * at(-10) is 14:00 the day before.
     */
    private fun at(h: Long, m: Long = 0) = from.plusHours(h).plusMinutes(m).toInstant()
    /**
     * Builds a heart-rate record from h:00 to h:30 whose i-th sample is i minutes after h:00. For
     * example, hr(8, 60, 80) gives 60 bpm at 08:00 and 80 bpm at 08:01.
     */
    private fun hr(h: Long, vararg bpm: Long, meta: Metadata = a) =
        HeartRateRecord(at(h), zo, at(h, 30), zo, bpm.mapIndexed { i, v -> HeartRateRecord.Sample(at(h, i.toLong()), v) }, meta)

    /**
     * Inserts the records, creates a connection for customer-1 against the local server, grants
     * its permissions, then extracts type from start to to. The grant has to follow creation
     * because Host.grantAll asks the connection which permissions it needs. Every result must
     * carry the connection's user id and echo the asked range, so this is checked once for all
     * callers.
     */
    private fun <T : SpikeData, U : SpikeDataType<T>> extract(type: U, vararg records: Record, start: OffsetDateTime = from): T {
        Host.insert(app, *records)
        val connection = runBlocking { SpikeConnection.createConnection(app, Host.APP_ID, Host.TOKEN, "customer-1") }
        Host.grantAll(app, connection)
        val data = runBlocking { connection.extractData(type, start, to) }
        assertEquals(connection.getSpikeUserId(), data.endUserId)
        assertEquals(start.toInstant(), data.dateFrom?.toInstant())
        assertEquals(to.toInstant(), data.dateTo?.toInstant())
        return data
    }

    private fun assertToday(date: String?) = assertTrue("$date", date!!.startsWith(from.toLocalDate().toString()))

    /**
     * start = from.minusDays(1) brings in yesterday, where the only record is 700 steps from 14:00
     * to 15:00, returned as its own first entry. Today gives 2000, a's 1200 + 800. b's 1500,
     * sitting between a's two records, is not added.
     */
    @Test fun stepsDayByDay() {
        val (yesterday, today) = extract(SpikeDataTypes.STEPS,
            StepsRecord(at(8), zo, at(9), zo, 1200, a), StepsRecord(at(10), zo, at(11), zo, 800, a),
            StepsRecord(at(9), zo, at(10), zo, 1500, b), StepsRecord(at(-10), zo, at(-9), zo, 700, a),
            start = from.minusDays(1)).entries
        assertEquals(listOf(700L, 2000L), listOf(yesterday.steps, today.steps))
        assertTrue(yesterday.date!!.startsWith(from.minusDays(1).toLocalDate().toString()))
        assertToday(today.date)
    }

    /**
     * Averages are taken over all samples and readings. Heart rate is (60 + 80 + 70 + 90) / 4 =
     * 75, resting is (50 + 54) / 2 = 52 and variability is (40 + 50) / 2 = 45.
     */
    @Test fun heartRate() {
        val e = extract(SpikeDataTypes.HEART_RATE, hr(8, 60, 80), hr(9, 70, 90),
            RestingHeartRateRecord(at(6), zo, 50, a), RestingHeartRateRecord(at(7), zo, 54, a),
            HeartRateVariabilityRmssdRecord(at(6), zo, 40.0, a), HeartRateVariabilityRmssdRecord(at(7), zo, 50.0, a)).entries.single()
        assertEquals(75.0, e.avgHr!!, 1e-9)
        assertEquals(52.0, e.restingHrAvg!!, 1e-9)
        assertEquals(45.0, e.avgHrv!!, 1e-9)
    }

    /**
     * The session runs from 22:00 two days ago to 06:00, wholly outside today's 00:00 to 12:00
     * range, yet it is still the entry returned.
     */
    @Test fun sleepReadsLastNightsSessionWhateverTheRange() {
        val bed = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).minusDays(2).withHour(22)
        fun t(h: Long) = bed.plusHours(h).toInstant()
        val o = bed.offset
        val e = extract(SpikeDataTypes.SLEEP,
            SleepSessionRecord(t(0), o, t(8), o, a),
            SleepStageRecord(t(0), o, t(3), o, SleepStageRecord.STAGE_TYPE_LIGHT, a),
            SleepStageRecord(t(3), o, t(5), o, SleepStageRecord.STAGE_TYPE_DEEP, a),
            SleepStageRecord(t(5), o, t(7), o, SleepStageRecord.STAGE_TYPE_REM, a),
            SleepStageRecord(t(7), o, t(8), o, SleepStageRecord.STAGE_TYPE_AWAKE, a),
            HeartRateRecord(t(1), o, t(2), o, listOf(HeartRateRecord.Sample(t(1), 50), HeartRateRecord.Sample(t(2), 60)), a),
        ).entries.single()
        // The total is the whole 8-hour session with the awake hour included. The stages give
        // light 3 h, deep 2 h, rem 2 h and awake 1 h, and heart rate during the session averages
        // (50 + 60) / 2 = 55.
        assertEquals(8 * 3600L, e.totalSleepSeconds)
        assertEquals(listOf(3 * 3600L, 2 * 3600L, 2 * 3600L, 3600L), listOf(e.lightSeconds, e.deepSeconds, e.remSeconds, e.awakeSeconds))
        assertEquals(55.0, e.avgHr!!, 1e-9)
        // Start and end are parsed as offset timestamps and must land on the session's bounds,
        // 22:00 and 06:00.
        assertEquals(bed.toInstant(), OffsetDateTime.parse(e.startTime).toInstant())
        assertEquals(t(8), OffsetDateTime.parse(e.endTime).toInstant())
    }

    /**
     * The expected average is (5.0 + 7.0) / 2 = 6.0 mmol/L.
     */
    @Test fun glucose() {
        val e = extract(SpikeDataTypes.GLUCOSE, BloodGlucoseRecord(at(7), zo, BloodGlucose.millimolesPerLiter(5.0), a),
            BloodGlucoseRecord(at(9), zo, BloodGlucose.millimolesPerLiter(7.0), a)).entries.single()
        assertEquals(6.0, e.avgGlucoseMmolL!!, 1e-9)
    }

    /**
     * The expected average is (97 + 95) / 2 = 96 percent, dated today.
     */
    @Test fun oxygenSaturation() {
        val e = extract(SpikeDataTypes.OXYGEN_SATURATION, OxygenSaturationRecord(at(7), zo, Percentage(97.0), a),
            OxygenSaturationRecord(at(9), zo, Percentage(95.0), a)).entries.single()
        assertEquals(96.0, e.avgSaturationPercentage!!, 1e-9)
        assertToday(e.date)
    }

    /**
     * The expected average is (14 + 16) / 2 = 15 breaths per minute.
     */
    @Test fun breathing() {
        val e = extract(SpikeDataTypes.BREATHING, RespiratoryRateRecord(at(7), zo, 14.0, a),
            RespiratoryRateRecord(at(9), zo, 16.0, a)).entries.single()
        assertEquals(15.0, e.avgBreathsPerMinute!!, 1e-9)
    }

    /**
     * Active is 200 + 300 = 500 kcal. Basal is bmr2000's 1000 kcal even though its only reading is
     * at 06:00, so one rate covers the whole range. Total is their sum, 1500.
     */
    @Test fun caloriesAddActiveAndBasal() {
        val e = extract(SpikeDataTypes.CALORIES, ActiveCaloriesBurnedRecord(at(8), zo, at(9), zo, Energy.kilocalories(200.0), a),
            ActiveCaloriesBurnedRecord(at(10), zo, at(11), zo, Energy.kilocalories(300.0), a),
            BasalMetabolicRateRecord(at(6), zo, bmr2000, a)).entries.single()
        assertEquals(500.0, e.activeCalories!!, 1e-6)
        assertEquals(1000.0, e.basalCalories!!, 1e-6)
        assertEquals(1500.0, e.totalCalories!!, 1e-6)
    }

    /**
     * Unlike steps, distance from both origins is added, so 1500 m from a plus 2500 m from b gives
     * 4000.
     */
    @Test fun distance() {
        val e = extract(SpikeDataTypes.DISTANCE, DistanceRecord(at(8), zo, at(9), zo, Length.meters(1500.0), a),
            DistanceRecord(at(10), zo, at(11), zo, Length.meters(2500.0), b)).entries.single()
        assertEquals(4000.0, e.distanceMeters!!, 1e-9)
    }

    /**
     * Repeated readings are averaged: weight (70 + 72) / 2 = 71, body fat 21 and pressure 125 over
     * 85, while single height and bone mass pass through. Core temperature averages 36.5 and 37.5
     * to 37.0 over 2 readings. Skin temperature, with no records, is still present but has a null
     * average.
     */
    @Test fun body() {
        val e = extract(SpikeDataTypes.BODY,
            WeightRecord(at(7), zo, Mass.kilograms(70.0), a), WeightRecord(at(8), zo, Mass.kilograms(72.0), a),
            HeightRecord(at(7), zo, Length.meters(1.8), a),
            BodyFatRecord(at(7), zo, Percentage(20.0), a), BodyFatRecord(at(8), zo, Percentage(22.0), a),
            BoneMassRecord(at(7), zo, Mass.kilograms(3.0), a),
            BloodPressureRecord(at(7), zo, Pressure.millimetersOfMercury(120.0), Pressure.millimetersOfMercury(80.0), a),
            BloodPressureRecord(at(8), zo, Pressure.millimetersOfMercury(130.0), Pressure.millimetersOfMercury(90.0), a),
            BodyTemperatureRecord(at(7), zo, Temperature.celsius(36.5), a),
            BodyTemperatureRecord(at(8), zo, Temperature.celsius(37.5), a)).entries.single()
        assertEquals(listOf(71.0, 1.8, 21.0, 3.0, 125.0, 85.0),
            listOf(e.weight, e.height, e.bodyFat, e.boneMass, e.systolic, e.diastolic))
        assertEquals(37.0, e.temperature!!.coreTemperature!!.avg!!, 1e-9)
        assertEquals(2, e.temperature!!.coreTemperature!!.count)
        assertNull(e.temperature!!.skinTemperature!!.avg)
        assertToday(e.date)
    }

    /**
     * Steps take the larger per-source total, a's 1200 + 800 = 2000 over b's 700. The basal rate
     * matches bmr2000's 1000 for the range. Heart-rate fields come from hr(8, 60, 100): max 100,
     * min 60 and average 80. ecgAverageHeartRate is expected to equal 65, the larger resting
     * reading, not the mean 60.
     */
    @Test fun activitiesSummary() {
        val e = extract(SpikeDataTypes.ACTIVITIES_SUMMARY,
            StepsRecord(at(8), zo, at(9), zo, 1200, a), StepsRecord(at(10), zo, at(11), zo, 800, a),
            StepsRecord(at(9), zo, at(10), zo, 700, b),
            ActiveCaloriesBurnedRecord(at(8), zo, at(9), zo, Energy.kilocalories(300.0), a),
            TotalCaloriesBurnedRecord(at(0), zo, at(11), zo, Energy.kilocalories(2500.0), a),
            DistanceRecord(at(8), zo, at(9), zo, Length.meters(3000.0), a),
            ElevationGainedRecord(at(8), zo, at(9), zo, Length.meters(25.0), a),
            FloorsClimbedRecord(at(8), zo, at(9), zo, 3.0, a),
            hr(8, 60, 100), RestingHeartRateRecord(at(6), zo, 55, a), RestingHeartRateRecord(at(7), zo, 65, a),
            BasalMetabolicRateRecord(at(6), zo, bmr2000, a)).entries.single()
        assertEquals(2000L, e.maxStepsCountPerSource)
        assertEquals(listOf(300.0, 2500.0, 3000.0), listOf(e.activeCaloriesBurned, e.totalCaloriesBurned, e.distanceWalkingRunning))
        assertEquals(1000.0, e.averageBasalMetabolicRate!!, 1e-6)
        assertEquals(listOf(25, 3, 100, 60), listOf(e.elevationGainedGoal, e.floorsClimbedGoal, e.maxHeartRateGoal, e.minHeartRate))
        assertEquals(listOf(80L, 65L), listOf(e.avgHeartRateGoal, e.ecgAverageHeartRate))
        assertToday(e.date)
    }

    /**
     * Within the 08:00 to 09:00 session only origin a counts, so b's 999 steps and 200 bpm are
     * left out. From a the test expects steps 5000, distance 10000 m, 600 kcal and moving time
     * 3600 s. Heart rate 120 and 160 gives avg 140, max 160 and min 120, power 200 and 300 gives
     * 250 and 300, and speed 2.5 and 3.5 gives 3.0 and 3.5.
     */
    @Test fun activitiesStreamAggregatesTheSessionsOwnAppOnly() {
        val e = extract(SpikeDataTypes.ACTIVITIES_STREAM,
            ExerciseSessionRecord(at(8), zo, at(9), zo, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, a),
            StepsRecord(at(8), zo, at(9), zo, 5000, a), StepsRecord(at(8), zo, at(9), zo, 999, b),
            DistanceRecord(at(8), zo, at(9), zo, Length.meters(10000.0), a),
            TotalCaloriesBurnedRecord(at(8), zo, at(9), zo, Energy.kilocalories(600.0), a),
            hr(8, 120, 160), hr(8, 200, meta = b),
            SpeedRecord(at(8), zo, at(9), zo, listOf(SpeedRecord.Sample(at(8), Velocity.metersPerSecond(2.5)),
                SpeedRecord.Sample(at(8, 30), Velocity.metersPerSecond(3.5))), a),
            PowerRecord(at(8), zo, at(9), zo, listOf(PowerRecord.Sample(at(8), Power.watts(200.0)),
                PowerRecord.Sample(at(8, 30), Power.watts(300.0))), a),
            ElevationGainedRecord(at(8), zo, at(9), zo, Length.meters(30.0), a),
            HeartRateVariabilityRmssdRecord(at(8, 30), zo, 40.0, a)).entries.single()
        // The type id is EXERCISE_TYPE_RUNNING's value, 56, returned as a string.
        assertEquals("running", e.activityName)
        assertEquals("56", e.activityTypeId)
        assertEquals(listOf(5000, 10000, 600, 3600), listOf(e.steps, e.distance, e.calories, e.movingTime))
        assertEquals(listOf(140, 160, 120, 40), listOf(e.avgHr, e.maxHr, e.minHr, e.avgHrVariability))
        assertEquals(listOf(250, 300), listOf(e.averageWatts, e.maxWatts))
        assertEquals(listOf(3.0, 3.5, 30.0), listOf(e.avgSpeed, e.maxSpeed, e.totalElevationGain))
        assertEquals(at(8), OffsetDateTime.parse(e.timeStart).toInstant())
    }

    /**
     * extractData is called without a range, so extract, which always passes a start, can't be
     * used. The start must default to today's midnight. The 42 steps starting exactly at midnight
     * are read, while the 1000 steps from 23:00 that only end at midnight are not.
     */
    @Test fun withoutRangeReadsTodaySoFar() {
        Host.insert(app, StepsRecord(from.toInstant(), zo, from.plusSeconds(1).toInstant(), zo, 42, a),
            StepsRecord(from.minusHours(1).toInstant(), zo, from.toInstant(), zo, 1000, a))
        val connection = runBlocking { SpikeConnection.createConnection(app, Host.APP_ID, Host.TOKEN, "customer-1") }
        Host.grantAll(app, connection)
        val data = runBlocking { connection.extractData(SpikeDataTypes.STEPS) }
        assertEquals(42L, data.entries.single().steps)
        assertEquals(from.toInstant(), data.dateFrom?.toInstant())
    }

    /**
     * A webhook connection posts one ranged and one today-only extraction. Each returns a job that
     * must name its type and callback URL, carry a non-empty payload and have its own notification
     * id.
     */
    @Test fun webhookPostsBothForms() {
        Host.insert(app, hr(8, 60, 80), StepsRecord(from.toInstant(), zo, at(0, 1), zo, 10, a))
        val hook = "https://example.com/hook"
        val connection = runBlocking {
            SpikeWebhookConnection.createConnection(app, Host.APP_ID, Host.TOKEN, "customer-2", hook)
        }
        Host.grantAll(app, connection)
        val ranged = runBlocking { connection.extractAndPostData(SpikeDataTypes.HEART_RATE, from, to) }
        val today = runBlocking { connection.extractAndPostData(SpikeDataTypes.STEPS) }
        for ((job, type) in listOf(ranged to SpikeDataTypes.HEART_RATE, today to SpikeDataTypes.STEPS)) {
            assertSame(type, job.type)
            assertEquals(hook, job.callbackUrl)
            assertTrue(job.payloadSize > 0)
            assertTrue(job.notificationId.isNotEmpty())
        }
        assertNotEquals(ranged.notificationId, today.notificationId)
        // The ranged job echoes from and to. The today-only job starts at midnight, as in
        // withoutRangeReadsTodaySoFar.
        assertEquals(listOf(from.toInstant(), to.toInstant()), listOf(ranged.dateFrom.toInstant(), ranged.dateTo.toInstant()))
        assertEquals(from.toInstant(), today.dateFrom.toInstant())
    }
}
