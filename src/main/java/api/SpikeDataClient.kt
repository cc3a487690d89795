/*
 * Sends health data and session requests to a remote API over Retrofit and OkHttp, and builds the
 * HTTP stack lazily on first use. apiKey must be set before the first request, because forcing
 * apiService also forces authInterceptor, which checks the key; deviceId is instead read on each
 * webhook call. Each public method builds a request object, runs the service call on the IO
 * dispatcher and wraps the reply in Result.Success. All three catch blocks share one policy:
 * cancellations are rethrown, HTTP error statuses become thrown Spike exceptions, and every other
 * exception is returned as Result.Failure.
 */
package api

import android.os.Build

import com.zenledor.SpikeExceptions.SpikeException
import com.zenledor.SpikeExceptions.SpikeInvalidCredentialsException
import com.zenledor.SpikeExceptions.SpikeServerException
import com.zenledor.SpikeProcessedDataType
import com.zenledor.SpikeRawDataType
import com.zenledor.network.request.ActivitiesStreamRawData
import com.zenledor.network.request.ActivitiesSummaryRawData
import com.zenledor.network.request.BodyRawData
import com.zenledor.network.request.BreathingRawData
import com.zenledor.network.request.CaloriesRawData
import com.zenledor.network.request.DistanceRawData
import com.zenledor.network.request.GlucoseRawData
import com.zenledor.network.request.HeartRateRawData
import com.zenledor.network.request.OxygenSaturationRawData
import com.zenledor.network.request.RawHealthData
import com.zenledor.network.request.SessionsRequest
import com.zenledor.network.request.SleepRawData
import com.zenledor.network.request.SpikeRequest
import com.zenledor.network.request.StepsRawData
import com.zenledor.network.response.ActivitiesStreamResponseData
import com.zenledor.network.response.ActivitySummaryResponseData
import com.zenledor.network.response.BodyResponseData
import com.zenledor.network.response.BreathingResponseData
import com.zenledor.network.response.CaloriesResponseData
import com.zenledor.network.response.DistanceResponseData
import com.zenledor.network.response.GlucoseResponseData
import com.zenledor.network.response.HeartRateResponseData
import com.zenledor.network.response.OxygenSaturationResponseData
import com.zenledor.network.response.SessionsResponse
import com.zenledor.network.response.SleepResponseData
import com.zenledor.network.response.SpikeResponse
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeWebhookJobResponse
import com.zenledor.network.response.StepsResponseData

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.time.OffsetDateTime

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

import util.toIsoTimestamp

/**
 * Holds one lazily built service that all three calls share; its configuration comes from the two
 * mutable fields below.
 */
internal class SpikeDataClient {

    /**
     * Its value is first read only while apiService is being built. If apiKey is null or blank the
     * initializer throws, and under Kotlin's default lazy mode nothing is cached, so a later
     * access after the key is set tries again. Once it succeeds, the interceptor keeps the key it
     * was given, and later assignments to apiKey do not reach the built client.
     */
    private val authInterceptor: Lazy<AuthHeaderInterceptor> = lazy {
        if (apiKey.isNullOrBlank()) {
            throw SpikeException("Spike SDK is not set up. Please first use Spike.setup(...) before sending data in the SDK")
        }
        AuthHeaderInterceptor(apiKey!!)
    }

    private val apiService: Lazy<SpikeService> = lazy {
        // The polymorphic factories are added before KotlinJsonAdapterFactory because Moshi
        // consults factories in the order added, so the two base types get label-based adapters
        // instead of reflective ones. Request items carry their subtype under "type" as the enum
        // constant name, so a StepsRawData is written with type STEPS. Responses are read by their
        // "data_type" label, matched against typeName. A label with no registered subtype makes
        // Moshi throw, and the callers below return that as Result.Failure.
        val moshi = Moshi.Builder()
            .add(
                PolymorphicJsonAdapterFactory.of(RawHealthData::class.java, "type")
                    .withSubtype(ActivitiesSummaryRawData::class.java, SpikeRawDataType.ACTIVITIES_SUMMARY.name)
                    .withSubtype(ActivitiesStreamRawData::class.java, SpikeRawDataType.ACTIVITIES_STREAM.name)
                    .withSubtype(BreathingRawData::class.java, SpikeRawDataType.BREATHING.name)
                    .withSubtype(CaloriesRawData::class.java, SpikeRawDataType.CALORIES.name)
                    .withSubtype(DistanceRawData::class.java, SpikeRawDataType.DISTANCE.name)
                    .withSubtype(GlucoseRawData::class.java, SpikeRawDataType.GLUCOSE.name)
                    .withSubtype(HeartRateRawData::class.java, SpikeRawDataType.HEART.name)
                    .withSubtype(OxygenSaturationRawData::class.java, SpikeRawDataType.OXYGEN_SATURATION.name)
                    .withSubtype(SleepRawData::class.java, SpikeRawDataType.SLEEP.name)
                    .withSubtype(StepsRawData::class.java, SpikeRawDataType.STEPS.name)
                    .withSubtype(BodyRawData::class.java, SpikeRawDataType.BODY.name)
            )
            .add(
                PolymorphicJsonAdapterFactory.of(SpikeResponseData::class.java, "data_type")
                    .withSubtype(
                        ActivitiesStreamResponseData::class.java,
                        SpikeProcessedDataType.ACTIVITIES_STREAM.typeName
                    )
                    .withSubtype(
                        ActivitySummaryResponseData::class.java,
                        SpikeProcessedDataType.ACTIVITIES_SUMMARY.typeName
                    )
                    .withSubtype(BreathingResponseData::class.java, SpikeProcessedDataType.BREATHING.typeName)
                    .withSubtype(CaloriesResponseData::class.java, SpikeProcessedDataType.CALORIES.typeName)
                    .withSubtype(DistanceResponseData::class.java, SpikeProcessedDataType.DISTANCE.typeName)
                    .withSubtype(GlucoseResponseData::class.java, SpikeProcessedDataType.GLUCOSE.typeName)
                    .withSubtype(
                        OxygenSaturationResponseData::class.java,
                        SpikeProcessedDataType.OXYGEN_SATURATION.typeName
                    )
                    .withSubtype(SleepResponseData::class.java, SpikeProcessedDataType.SLEEP.typeName)
                    .withSubtype(StepsResponseData::class.java, SpikeProcessedDataType.STEPS.typeName)
                    .withSubtype(HeartRateResponseData::class.java, SpikeProcessedDataType.HEART.typeName)
                    .withSubtype(BodyResponseData::class.java, SpikeProcessedDataType.BODY.typeName)
            )
            .add(KotlinJsonAdapterFactory())
            .build()


        // The base URL comes from the spike.api.url system property, with a built-in default.
        // Retrofit rejects a malformed URL, or one whose path does not end in a slash, and because
        // this block is lazy that error appears on the first call.
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("spike.api.url") ?: "https://api.healthsync.example")
            .addConverterFactory(MoshiConverterFactory.create(moshi))

        val okHttpBuilder = OkHttpClient.Builder()
        // Reading authInterceptor.value here is what triggers the apiKey check, so a missing key
        // makes the first request fail, not the construction of SpikeDataClient.
        okHttpBuilder.addInterceptor(this.authInterceptor.value)

        val httpLoggingInterceptor = HttpLoggingInterceptor()


        // Added after the auth interceptor, so OkHttp runs it second and it sees the request as
        // the auth interceptor passed it on.
        okHttpBuilder.addInterceptor(httpLoggingInterceptor)

        retrofit
            .client(okHttpBuilder.build())
            .build()
            .create(SpikeService::class.java)
    }

    /**
     * Read only by the authInterceptor initializer, so only its value at the first request
     * matters; a null or blank value makes that request throw SpikeException.
     */
    var apiKey: String? = ""

    /**
     * Sent only by sendWebhookJob and read on every call, so a change takes effect on the next
     * webhook request; null is passed into the request as it is.
     */
    var deviceId: String? = ""

    /**
     * Errors leave this method two ways. HTTP error statuses are thrown as Spike exceptions. Any
     * other Exception, such as a network or parsing error, is returned as Result.Failure, so
     * callers must handle both. A cancellation is passed on.
     */
    suspend fun sendData(
        payload: List<RawHealthData>,
        rawDataType: SpikeRawDataType,
        dateFrom: OffsetDateTime,
        dateTo: OffsetDateTime,
        collectedAt: OffsetDateTime,
        submittedAt: OffsetDateTime,
        spikeUserId: String,
    ): Result<SpikeResponse> {

        return try {
            // apiService is first forced inside this block, so errors from building the client
            // also occur inside this try.
            val data = withContext(Dispatchers.IO) {
                // The same apiVersion literal appears in all three requests, so change them
                // together.
                this@SpikeDataClient.apiService.value.transform(
                    SpikeRequest(
                        apiVersion = "1.1.5",
                        dataType = rawDataType.typeName,
                        startTime = dateFrom.toIsoTimestamp(),
                        endTime = dateTo.toIsoTimestamp(),
                        updatedFromTime = collectedAt.toIsoTimestamp(),
                        updatedToTime = submittedAt.toIsoTimestamp(),
                        data = payload
                    ),
                    spikeUserId,
                )
            }

            Result.Success(data)
        } catch (throwable: Exception) {
            // CancellationException is rethrown first so that cancelling the coroutine is not
            // turned into a Failure; it must stay ahead of the else branch.
            when (throwable) {
                is CancellationException -> throw throwable
                is HttpException -> {
                    // 401 throws the SpikeInvalidCredentialsException object, 429 a
                    // SpikeServerException with "Too many requests", and every other status a
                    // SpikeServerException with no message. A 404, for example, falls to else, so
                    // callers cannot tell 400 from 503 by the exception alone.
                    when (throwable.code()) {
                        400 -> {
                            throw SpikeServerException()
                        }

                        401 -> {
                            throw SpikeInvalidCredentialsException
                        }

                        429 -> throw SpikeServerException("Too many requests")

                        500 -> throw SpikeServerException()
                        503 -> throw SpikeServerException()

                        else -> {
                            throw SpikeServerException()
                        }
                    }
                }


                else -> {
                    // Anything not raised as an HttpException, such as an IOException from the
                    // network or a Moshi decoding error, is returned here, not thrown.
                    Result.Failure(throwable)
                }
            }
        }
    }


    /**
     * Opens a session for customerEndUserId and reports the platform and OS release, for example "14". Errors
     * follow the same split as sendData: HTTP statuses are thrown, and other exceptions are
     * returned.
     */
    suspend fun fetchSessions(customerEndUserId: String): Result<SessionsResponse> {

        return try {
            val data = withContext(Dispatchers.IO) {
                // customerEndUserId is passed to createSession alongside the request body.
                this@SpikeDataClient.apiService.value.createSession(
                    SessionsRequest(
                        platform = "android",
                        deviceOsVersion = Build.VERSION.RELEASE.toString(),
                        apiVersion = "1.1.5",
                    ),
                    customerEndUserId,
                )
            }

            Result.Success(data)
        } catch (throwable: Exception) {
            // Same handling as in sendData; a change to one status rule has to be repeated in all
            // three methods to keep them consistent.
            when (throwable) {
                is CancellationException -> throw throwable
                is HttpException -> {
                    when (throwable.code()) {
                        400 -> {
                            throw SpikeServerException()
                        }

                        401 -> {
                            throw SpikeInvalidCredentialsException
                        }

                        429 -> throw SpikeServerException("Too many requests")

                        500 -> throw SpikeServerException()
                        503 -> throw SpikeServerException()

                        else -> {
                            throw SpikeServerException()
                        }
                    }
                }

                else -> {
                    Result.Failure(throwable)
                }
            }
        }
    }


    /**
     * Takes the same inputs and builds the same SpikeRequest as sendData, but also sets deviceId
     * and posts to notifyWebhook, returning a SpikeWebhookJobResponse. Errors split as in
     * sendData: cancellations and HTTP statuses are thrown, and everything else is returned as
     * Result.Failure.
     */
    suspend fun sendWebhookJob(
        payload: List<RawHealthData>,
        rawDataType: SpikeRawDataType,
        dateFrom: OffsetDateTime,
        dateTo: OffsetDateTime,
        collectedAt: OffsetDateTime,
        submittedAt: OffsetDateTime,
        spikeUserId: String,
    ): Result<SpikeWebhookJobResponse> {

        return try {
            val data = withContext(Dispatchers.IO) {
                // deviceId is the only field that differs from the request sendData builds.
                this@SpikeDataClient.apiService.value.notifyWebhook(
                    SpikeRequest(
                        apiVersion = "1.1.5",
                        dataType = rawDataType.typeName,
                        deviceId = deviceId,
                        startTime = dateFrom.toIsoTimestamp(),
                        endTime = dateTo.toIsoTimestamp(),
                        updatedFromTime = collectedAt.toIsoTimestamp(),
                        updatedToTime = submittedAt.toIsoTimestamp(),
                        data = payload
                    ),
                    spikeUserId,
                )
            }

            Result.Success(data)
        } catch (throwable: Exception) {
            when (throwable) {
                is CancellationException -> throw throwable
                is HttpException -> {
                    // Same status mapping as sendData: 401 becomes the credentials exception, 429
                    // a server exception with "Too many requests", and any other status a server
                    // exception with no message.
                    when (throwable.code()) {
                        400 -> {
                            throw SpikeServerException()
                        }

                        401 -> {
                            throw SpikeInvalidCredentialsException
                        }

                        429 -> throw SpikeServerException("Too many requests")

                        500 -> throw SpikeServerException()
                        503 -> throw SpikeServerException()

                        else -> {
                            throw SpikeServerException()
                        }
                    }
                }


                else -> {
                    // Network and parsing errors from the webhook call come back to the caller as
                    // a value.
                    Result.Failure(throwable)
                }
            }
        }
    }

}
