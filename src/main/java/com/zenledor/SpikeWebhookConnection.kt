/*
 * Builds or restores a connection that hands the base class's health data reader and API client to
 * a data type's postData, using the stored end user id. createConnection checks the callback URL,
 * sets the client's apiKey and deviceId, fetches session data and saves it as connectionState.
 * unpackConnection rebuilds the same state from an encrypted JSON string. The extraction methods
 * and postbackUrl call checkSetup first, then read connectionState, so they depend on one of the
 * two factories having filled it.
 */
package com.zenledor

import android.content.Context
import android.webkit.URLUtil
import util.AesCrypto
import app.permissions.HealthLogger
import com.zenledor.model.SpikeData
import com.zenledor.model.SpikeDataType
import com.zenledor.model.SpikeWebhookJob
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

class SpikeWebhookConnection(
    context: Context,
    private val logger: HealthLogger? = null
) : SpikeConnection(context) {

    companion object {
        @JvmStatic
        @Throws(SpikeExceptions::class)
        suspend fun createConnection(
            context: Context,
            appId: String,
            authToken: String,
            customerEndUserId: String,
            callbackUrl: String,
            logger: SpikeLogger? = null
        ): SpikeWebhookConnection {
            // The URL is checked before any client setup or session request, so a bad URL never
            // yields a connection object.
            if (!URLUtil.isValidUrl(callbackUrl)) {
                throw SpikeExceptions.SpikeInvalidPostbackUrlException
            }

            val healthLogger = HealthLogger(logger)
            val connection = SpikeWebhookConnection(context, healthLogger)
            val apiClient = connection.zenleDor
            apiClient.apiKey = authToken
            // The callback URL is passed to the client as deviceId, and unpackConnection does
            // the same, so created and restored connections send identical values.
            apiClient.deviceId = callbackUrl

            try {
                // A null response fails at the !! below with an exception that this catch, which
                // only handles SpikeExceptions, does not log.
                val response = connection.getSessionData(customerEndUserId)

                connection.connectionState = ConnectionState(
                    authToken = authToken,
                    customerEndUserId = customerEndUserId,
                    appId = appId,
                    endUserId = response!!.endUserId,
                    endUserSessionId = response.endUserSessionId,
                    endUserCreated = response.endUserCreated,
                    callbackUrl = callbackUrl
                )

                return connection
            } catch (e: SpikeExceptions) {
                // Logs through the raw SpikeLogger passed in, not the HealthLogger wrapper, then
                // rethrows the same exception.
                logger?.error("Error creating connection: ${e.message}")
                throw e
            }
        }

        @JvmStatic
        @Throws(SpikeExceptions.SpikeUnpackException::class)
        fun unpackConnection(
            context: Context,
            connection: String,
            logger: SpikeLogger? = null
        ): SpikeWebhookConnection {

            val healthLogger = HealthLogger(logger)
            val webhookConnection = SpikeWebhookConnection(context, healthLogger)

            try {
                // Decryption, JSON parsing, the cast and the !! reads below all sit in one try, so
                // any of their failures becomes SpikeUnpackException. The original cause survives
                // only in the log message.
                webhookConnection.connectionState = webhookConnection.connectionStateAdapter
                    .fromJson(AesCrypto.decrypt(connection)) as ConnectionState
                val apiClient = webhookConnection.zenleDor
                val authToken = webhookConnection.connectionState!!.authToken
                val callbackUrl = webhookConnection.connectionState!!.callbackUrl
                apiClient.apiKey = authToken
                apiClient.deviceId = callbackUrl
                return webhookConnection
            } catch (e: Exception) {
                logger?.error("Error unpacking connection: ${e.message}")
                throw SpikeExceptions.SpikeUnpackException
            }
        }
    }

    @Throws(SpikeExceptions::class)
    suspend fun <T: SpikeData, U: SpikeDataType<T>> extractAndPostData(
        dataType: U,
        from: OffsetDateTime,
        to: OffsetDateTime
    ): SpikeWebhookJob {
        try {
            checkSetup()

            // After checkSetup passes, a missing state or endUserId becomes an empty string
            // instead of an error.
            val endUserId = connectionState?.endUserId ?: ""

            logger?.logDebug("Extracting data for user: $endUserId")

            return dataType.postData(
                healthDataReader,
                zenleDor,
                endUserId,
                from,
                to,
                logger
            )

        } catch (exceptions: SpikeExceptions) {
            logger?.logError("Error extracting and posting data: ${exceptions.message}")
            throw exceptions
        }
    }

    /**
     * Behaves like the ranged overload but computes its own range.
     */
    @Throws(SpikeExceptions::class)
    suspend fun <T: SpikeData, U: SpikeDataType<T>> extractAndPostData(
        dataType: U
    ): SpikeWebhookJob {
        try {
            checkSetup()

            val endUserId = connectionState?.endUserId ?: ""
            logger?.logDebug("Extracting data for user: $endUserId")

            // Range covers the start of today up to now
            val from = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS)
            val to = OffsetDateTime.now()

            return dataType.postData(
                healthDataReader,
                zenleDor,
                endUserId,
                from,
                to,
                logger
            )

        } catch (exceptions: SpikeExceptions) {
            logger?.logError("Error extracting and posting data: ${exceptions.message}")
            throw exceptions
        }
    }

    /**
     * Returns the same callbackUrl that the factories set as the client's deviceId, or null if no
     * state is stored.
     */
    val postbackUrl: String?
        @Throws(SpikeExceptions::class)
        get() {
            try {
                checkSetup()
                logger?.logDebug("Getting postback url")
                return connectionState?.callbackUrl
            } catch (exceptions: SpikeExceptions) {
                logger?.logError("Error getting postback url: ${exceptions.message}")
                throw exceptions
            }
        }
}
