// Stand-in for the data API server, which can't be had here. Built from what the SDK sends
// (api/SpikeService.kt paths, com.zenledor.network.request bodies, the x-spike-auth header) and what it
// expects back (com.zenledor.network.response). A loopback-only JDK HttpServer that knows one app token;
// every answer is computed from the request, never canned.
package spikeapi

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zenledor.SpikeProcessedDataType as P
import com.zenledor.SpikeRawDataType as R
import com.zenledor.network.request.*
import com.zenledor.network.response.*
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

class SpikeApiServer(private val appToken: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val endUsers = ConcurrentHashMap<String, String>() // customer user id -> end user id
    private val received = AtomicInteger()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"
    val requestCount: Int get() = received.get()

    fun start(): SpikeApiServer = apply {
        server.createContext("/") { handle(it) }
        server.start() // default executor: handled one at a time on the server's own thread
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            received.incrementAndGet()
            val body = exchange.requestBody.readAllBytes()
            val (status, json) = route(exchange, body)
            val bytes = json.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange, body: ByteArray): Pair<Int, String> {
        if (exchange.requestHeaders.getFirst("x-spike-auth") != appToken) return 401 to error("invalid app token")
        val path = exchange.requestURI.path
        SESSIONS.matchEntire(path)?.let { return session(it.groupValues[1], body) }
        val data = DATA.matchEntire(path) ?: return 404 to error("no such endpoint")
        val endUserId = data.groupValues[1]
        if (!endUsers.containsValue(endUserId)) return 404 to error("unknown end user $endUserId")
        val request = try {
            requests.fromJson(String(body))
        } catch (e: Exception) {
            null
        } ?: return 400 to error("unreadable body")
        if (R.values().none { it.typeName == request.dataType }) return 400 to error("unknown data_type ${request.dataType}")
        return 200 to if (data.groupValues[2] == "transform") {
            moshi.adapter(SpikeResponse::class.java).toJson(
                SpikeResponse(
                    dateFrom = request.startTime,
                    dateTo = request.endTime,
                    endUserId = endUserId,
                    sources = listOf(SpikeSource("health_connect", listOf(SpikeSourceStatus("health_connect", true, "ok")))),
                    collectedAt = request.updatedFromTime,
                    entries = request.data.map(::process),
                )
            )
        } else {
            moshi.adapter(SpikeWebhookJobResponse::class.java).toJson(
                SpikeWebhookJobResponse(
                    endUserId = endUserId,
                    notificationId = UUID.randomUUID().toString(),
                    dataType = request.dataType,
                    payloadSize = body.size.toLong(),
                    callbackUrl = request.deviceId ?: "",
                    dateFrom = request.startTime,
                    dateTo = request.endTime,
                    collectedAt = request.updatedFromTime,
                    submittedAt = request.updatedToTime,
                )
            )
        }
    }

    private fun session(customerUserId: String, body: ByteArray): Pair<Int, String> {
        val ok = try {
            moshi.adapter(SessionsRequest::class.java).fromJson(String(body)) != null
        } catch (e: Exception) {
            false
        }
        if (!ok || customerUserId.isBlank()) return 400 to error("bad session request")
        var created = false
        val endUserId = endUsers.computeIfAbsent(customerUserId) { created = true; UUID.randomUUID().toString() }
        return 200 to moshi.adapter(SessionsResponse::class.java)
            .toJson(SessionsResponse(endUserId, UUID.randomUUID().toString(), created))
    }

    /** One processed entry computed from one raw item. */
    private fun process(item: RawHealthData): SpikeResponseData = when (item) {
        is StepsRawData -> StepsResponseData(item.startTime, item.summary.maxStepCountPerSource)
        is OxygenSaturationRawData -> OxygenSaturationResponseData(item.startTime, item.summary.averagePercentage)
        is GlucoseRawData -> GlucoseResponseData(item.startTime, item.summary.averageMMolDl)
        is HeartRateRawData -> HeartRateResponseData(
            item.startTime,
            item.coreHeartRate.summary.avgBeatsPerMinute?.toDouble(),
            item.restingHeartRate.summary.avgRestingHeartRate?.toDouble(),
            item.heartRateVariability.summary.averageHeartRateVariabilityMillis,
        )
        is BreathingRawData -> BreathingResponseData(item.startTime, item.summary.averageBreathsPerMinute)
        is CaloriesRawData -> {
            val active = item.activeCaloriesBurned.summary.totalActiveCalories
            val basal = item.totalCaloriesBurned.summary.totalBasalCalories
            CaloriesResponseData(item.startTime, active, basal, if (active == null && basal == null) null else (active ?: 0.0) + (basal ?: 0.0))
        }
        is DistanceRawData -> DistanceResponseData(item.startTime, item.base.totalDistanceInMeters)
        is SleepRawData -> with(item.summary) {
            SleepResponseData(item.startTime, item.endTime, totalSeconds, awakeSeconds, lightSeconds, remSeconds, deepSeconds, avgHr?.toDouble())
        }
        is ActivitiesSummaryRawData -> with(item) {
            ActivitySummaryResponseData(
                startTime, avgHeartRateGoal, activeCaloriesBurned, averageBasalMetabolicRate, totalCaloriesBurned,
                distanceWalkingRunning, elevationGainedGoal, floorsClimbedGoal, maxHeartRateGoal, minHeartRate,
                ecgAverageHeartRate, maxStepsCountPerSource,
            )
        }
        is BodyRawData -> BodyResponseData(
            item.timestamp, item.weight.stats.average, item.height.stats.average, item.bodyFatPercentage.stats.average,
            item.boneMass.stats.average, item.bloodPressure.stats.systolic, item.bloodPressure.stats.diastolic,
            TemperatureData(
                SkinTemperatureData(item.skinTemperature.stats.average, item.skinTemperature.stats.count),
                CoreTemperatureData(item.coreTemperature.stats.average, item.coreTemperature.stats.count),
            ),
        )
        is ActivitiesStreamRawData -> with(item) {
            ActivitiesStreamResponseData(
                activityName = activityName, activityTypeId = activityTypeId.toString(),
                averageWatts = averageWatts?.roundToInt(), avgHr = avgHr?.toInt(),
                avgHrVariability = avgHrVariability?.roundToInt(), avgSpeed = avgSpeed, calories = calories?.roundToInt(),
                deviceWatts = deviceWatts, distance = distance?.roundToInt(), elevHigh = elevHigh, elevLow = elevLow,
                hrZones = hrZones, laps = null, map = map, maxHr = maxHr?.toInt(),
                maxPaceInMinutesPerKilometer = null,
                maxSpeed = maxSpeed, maxWatts = maxWatts?.roundToInt(), minHr = minHr?.toInt(),
                movingTime = movingTime?.toInt(), providerActivityName = activityName,
                providerActivityTypeId = activityTypeId.toString(), samples = samples, source = "health_connect",
                steps = steps?.toInt(), timeEnd = timeEnd, timeStart = timeStart,
                timezoneOffset = runCatching { ZoneOffset.of(timezoneOffset).totalSeconds }.getOrNull(),
                totalElevationGain = totalElevationGain, totalElevationLoss = totalElevationLoss,
                weightedAverageWatts = null,
            )
        }
        else -> throw IllegalArgumentException("unknown raw item ${item::class.java.simpleName}")
    }

    private fun error(message: String) = moshi.adapter(Map::class.java).toJson(mapOf("error" to message))

    private companion object {
        val SESSIONS = Regex("/v2/end-users/customer_user_id=([^/]+)/sessions")
        val DATA = Regex("/v2/end-users/([^/]+)/data/(transform|notify)")

        val moshi: Moshi = Moshi.Builder()
            .add(
                PolymorphicJsonAdapterFactory.of(RawHealthData::class.java, "type")
                    .withSubtype(ActivitiesSummaryRawData::class.java, R.ACTIVITIES_SUMMARY.name)
                    .withSubtype(ActivitiesStreamRawData::class.java, R.ACTIVITIES_STREAM.name)
                    .withSubtype(BreathingRawData::class.java, R.BREATHING.name)
                    .withSubtype(CaloriesRawData::class.java, R.CALORIES.name)
                    .withSubtype(DistanceRawData::class.java, R.DISTANCE.name)
                    .withSubtype(GlucoseRawData::class.java, R.GLUCOSE.name)
                    .withSubtype(HeartRateRawData::class.java, R.HEART.name)
                    .withSubtype(OxygenSaturationRawData::class.java, R.OXYGEN_SATURATION.name)
                    .withSubtype(SleepRawData::class.java, R.SLEEP.name)
                    .withSubtype(StepsRawData::class.java, R.STEPS.name)
                    .withSubtype(BodyRawData::class.java, R.BODY.name)
            )
            .add(
                PolymorphicJsonAdapterFactory.of(SpikeResponseData::class.java, "data_type")
                    .withSubtype(ActivitiesStreamResponseData::class.java, P.ACTIVITIES_STREAM.typeName)
                    .withSubtype(ActivitySummaryResponseData::class.java, P.ACTIVITIES_SUMMARY.typeName)
                    .withSubtype(BreathingResponseData::class.java, P.BREATHING.typeName)
                    .withSubtype(CaloriesResponseData::class.java, P.CALORIES.typeName)
                    .withSubtype(DistanceResponseData::class.java, P.DISTANCE.typeName)
                    .withSubtype(GlucoseResponseData::class.java, P.GLUCOSE.typeName)
                    .withSubtype(OxygenSaturationResponseData::class.java, P.OXYGEN_SATURATION.typeName)
                    .withSubtype(SleepResponseData::class.java, P.SLEEP.typeName)
                    .withSubtype(StepsResponseData::class.java, P.STEPS.typeName)
                    .withSubtype(HeartRateResponseData::class.java, P.HEART.typeName)
                    .withSubtype(BodyResponseData::class.java, P.BODY.typeName)
            )
            .add(KotlinJsonAdapterFactory())
            .build()
        val requests = moshi.adapter(SpikeRequest::class.java)
    }
}
