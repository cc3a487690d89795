/*
 * Holds one user's session with the Spike data service and puts Health Connect access behind it. A
 * connection is built in one of two ways: createConnection fetches session data for a customer
 * user on the IO dispatcher and stores it in connectionState, and unpackConnection decrypts and
 * parses a string that pack produced. Both paths set the client's apiKey. checkSetup, which the
 * data, id, permission and pack methods call first, lets a call proceed while connectionState or
 * that key is present, and close clears both. Data extraction hands the reader, the client and the
 * end-user id to the data type, while permission work goes to HealthConnectManager.
 */
package com.zenledor

import android.content.Context
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.permission.HealthPermission
import api.Result
import api.SpikeDataClient
import app.health.HealthDataReader
import app.permissions.HealthConnectManager
import app.permissions.HealthLogger
import com.zenledor.healthconnect.HealthConnectAvailability
import com.zenledor.model.SpikeData
import com.zenledor.model.SpikeDataType
import com.zenledor.network.response.SessionsResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.AesCrypto

/**
 * Main connection class for interacting with the API
 *
 * This class manages the connection to the API, handles Health Connect integration,
 * and provides methods for data extraction and user management.
 *
 * @property context The Android context
 * @property logger Optional logger for debugging
 */
public open class SpikeConnection internal constructor(
    private val context: Context,
    private val logger: HealthLogger? = null
) {
    /**
     * Null until createConnection or unpackConnection fills it, and null again after close; while
     * it is set, checkSetup passes whatever the client key holds.
     */
    internal var connectionState: ConnectionState? = null
    /**
     * Shares this connection's logger; availability checks, permission queries, the request
     * contract and the settings screen all go through it.
     */
    private var healthManager: HealthConnectManager =
        HealthConnectManager(context, logger)

    /**
     * Carries apiKey and deviceId, which the factories set, checkSetup reads and close blanks; for
     * webhook connections unpackConnection stores the callback URL in deviceId.
     */
    internal val zenleDor = SpikeDataClient()
    /**
     * Built on first access, so a connection that never extracts data never creates a reader; it
     * is given null rather than the connection's logger.
     */
    internal val healthDataReader: HealthDataReader by lazy {
        HealthDataReader(context, null)
    }
    /**
     * Dispatcher that getSessionData switches to for the session fetch.
     */
    private var ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    internal val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    internal val connectionStateAdapter: JsonAdapter<ConnectionState> = moshi.adapter(ConnectionState::class.java)

    /**
     * Passes when connectionState is set, or failing that when the client key is non-blank.
     * Example: a connection with apiKey "abc" and no state passes, but after close the state is
     * null and the key is "", so it throws SpikeConnectionIsClosedException.
     */
    internal fun checkSetup() {
        if (this.connectionState != null) {
            return
        }
        if (this.zenleDor.apiKey.isNullOrBlank()) {
            logger?.logError("Spike connection is not initialized")
            throw SpikeExceptions.SpikeConnectionIsClosedException
        }
    }

    /**
     * Blanking the key as well as the state is what makes later checkSetup calls throw;
     * healthManager and the lazy reader are left as they are.
     */
    public fun close() {
        logger?.logDebug("Closing connection")
        connectionState = null
        zenleDor.apiKey = ""
        zenleDor.deviceId = ""
        logger?.logDebug("Connection closed")
    }

    @Throws(SpikeExceptions::class)
    public suspend fun <T : SpikeData, U : SpikeDataType<T>> extractData(
        dataType: U,
        from: OffsetDateTime,
        to: OffsetDateTime
    ): T {
        // Only SpikeExceptions are logged here before being rethrown; any other exception from
        // getData passes through unlogged, and the other guarded methods follow the same pattern.
        return try {
            checkSetup()
            logger?.logDebug("Extracting data for user: ${connectionState?.endUserId}")
            // An empty user id is passed when the check passed on the key alone with no
            // connectionState.
            dataType.getData(
                healthDataReader,
                zenleDor,
                connectionState?.endUserId ?: "",
                from,
                to,
                logger
            )
        } catch (e: SpikeExceptions) {
            logger?.logError("Error extracting data: ${e.message}")
            throw e
        }
    }

    @Throws(SpikeExceptions.SpikeException::class)
    public fun getHealthConnectAvailability(): HealthConnectAvailability {
        logger?.logDebug("Checking if health connect is available")
        return try {
            healthManager.logger?.logDebug("Checking Health Connect availability")
            healthManager.readerLazy.value.availability
        } catch (e: Exception) {
            healthManager.logger?.logError("Error while checking Health Connect availability: ${e.message}")
            throw SpikeExceptions.SpikeException("Error while checking Health Connect availability")
        }
    }

    @Throws(SpikeExceptions::class)
    public suspend fun <T : SpikeData, U : SpikeDataType<T>> extractData(
        dataType: U,
    ): T {
        return try {
            checkSetup()
            logger?.logDebug("Extracting data for user: ${connectionState?.endUserId}")

            // The range covers today so far in the current offset: at 14:30 +02:00 it runs from
            // 00:00 +02:00 to now; the two now() calls are separate, so their instants differ
            // slightly.
            val currentStartOfDay = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS)
            val endOfDay = OffsetDateTime.now()

            dataType.getData(
                healthDataReader,
                zenleDor,
                connectionState?.endUserId ?: "",
                currentStartOfDay,
                endOfDay,
                logger
            )
        } catch (e: SpikeExceptions) {
            logger?.logError("Error extracting data: ${e.message}")
            throw e
        }
    }


    @Throws(SpikeExceptions::class)
    public fun getAppId(): String? {
        try {
            checkSetup()
            logger?.logDebug("Getting app id")
            // Can still be null when checkSetup passed on the client key alone; the two id getters
            // below behave the same way.
            return connectionState?.appId
        } catch (e: SpikeExceptions) {
            logger?.logError("Error getting app id")
            throw e
        }
    }

    @Throws(SpikeExceptions::class)
    public fun getCustomerUserId(): String? {
        try {
            checkSetup()
            logger?.logDebug("Getting customer user id")
            return connectionState?.customerEndUserId
        } catch (e: SpikeExceptions) {
            logger?.logError("Error getting customer user id")
            throw e
        }
    }

    @Throws(SpikeExceptions::class)
    public fun getSpikeUserId(): String? {
        try {
            checkSetup()
            logger?.logDebug("Getting spike user id")
            return connectionState?.endUserId
        } catch (e: SpikeExceptions) {
            logger?.logError("Error getting spike user id")
            throw e
        }
    }

    @Throws(SpikeExceptions.SpikeException::class)
    public fun getRequiredHealthPermissionsMetadata(): Set<HealthPermission> {
        try {
            checkSetup()
            logger?.logDebug("Getting required health permissions metadata")
            return healthManager.getRequiredPermissions()
        } catch (e: SpikeExceptions) {
            logger?.logError("Error getting required health permissions metadata")
            throw e
        }
    }

    /**
     * Returns the Success value; a blank id fails before any fetch, and any non-Success result
     * becomes SpikeServerException, so callers never see the underlying error.
     */
    internal suspend fun getSessionData(customerEndUserId: String): SessionsResponse? {
        var sessionsResponse: SessionsResponse? = null
        // The result goes into a local var because the value of this block is discarded.
        withContext(ioDispatcher) {
            if (customerEndUserId.isBlank()) {
                logger?.logError("Customer end user id is blank")
                throw SpikeExceptions.SpikeServerException("Customer end user id is blank")
            }
            logger?.logDebug("Getting new user id")
            when (val response =
                zenleDor.fetchSessions(customerEndUserId = customerEndUserId)) {
                    is Result.Success<SessionsResponse> -> {
                        logger?.logDebug("Got new user id")
                        sessionsResponse = response.value
                    }

                    else -> {
                        logger?.logError("Error getting new user id")
                        throw SpikeExceptions.SpikeServerException("Error getting new user id")
                    }
                }

        }
        return sessionsResponse
    }

    @Throws(SpikeExceptions.SpikeException::class)
    public suspend fun hasHealthPermissionsGranted(): Boolean {
        logger?.logDebug("Checking if permissions are granted")
        return healthManager.checkPermissions()
    }

    @Throws(SpikeExceptions.SpikeException::class)
    public fun manageHealthConnect() {
        try {
            checkSetup()
            logger?.logDebug("Managing health connect")
            healthManager.openSettings()
        } catch (e: SpikeExceptions) {
            logger?.logError("Error managing health connect")
            throw e
        }
    }

    @Throws(SpikeExceptions.SpikePackException::class)
    public fun pack(): String {
        return try {
            checkSetup()
            logger?.logDebug("Packing connection state")
            // The JSON is then encrypted with AesCrypto.encrypt; unpackConnection reverses this
            // with AesCrypto.decrypt and an adapter for the same type, so the whole state
            // round-trips through the string.
            val json = moshi.adapter(ConnectionState::class.java)
                .toJson(connectionState)
            AesCrypto.encrypt(json)
        } catch (e: SpikeExceptions) {
            logger?.logError("Error packing connection state")
            throw e
        }
    }

    @Throws(SpikeExceptions.SpikeException::class)
    public fun requestReadAuthorization(): ActivityResultContract<Set<HealthPermission>, Set<HealthPermission>> {
        return try {
            checkSetup()
            logger?.logDebug("Requesting read authorization")
            healthManager.createRequestContract()
        } catch (e: SpikeExceptions) {
            logger?.logError("Error requesting read authorization")
            throw e
        }

    }

    @Throws(SpikeExceptions::class)
    public suspend fun revokeAllPermissions() {
        try {
            checkSetup()
            logger?.logDebug("Revoking permissions")
            healthManager.revokeAllPermissions()
        } catch (e: SpikeExceptions) {
            logger?.logError("Error revoking permissions")
            throw e
        }
    }

    public companion object {
        /**
         * Creates a new connection
         *
         * @param context The Android context
         * @param appId The application ID
         * @param authToken The authentication token
         * @param customerEndUserId The customer's end user ID
         * @param logger Optional logger for debugging
         * @return A new SpikeConnection instance
         * @throws SpikeExceptions if connection creation fails
         */
        @JvmStatic
        @Throws(SpikeExceptions::class)
        public suspend fun createConnection(
            context: Context,
            appId: String,
            authToken: String,
            customerEndUserId: String,
            logger: SpikeLogger? = null
        ): SpikeConnection {
            // The SpikeLogger is wrapped so that the connection and its healthManager both log
            // through HealthLogger.
            val healthLogger = HealthLogger(logger)
            val connection = SpikeConnection(context, healthLogger)
            // The key is set on the client before the session fetch that goes through it; the
            // state is assigned only after the fetch succeeds, so on failure no connection is
            // returned.
            connection.zenleDor.apiKey = authToken
            connection.zenleDor.deviceId = ""
            try {
                val sessionData = connection.getSessionData(customerEndUserId)
                // Combines the caller's token and ids with the fetched end-user id, session id and
                // creation value; the seventh argument is left empty.
                connection.connectionState = ConnectionState(
                    authToken,
                    customerEndUserId,
                    appId,
                    sessionData!!.endUserId,
                    sessionData.endUserSessionId,
                    sessionData.endUserCreated,
                    "",
                )
            } catch (e: SpikeExceptions) {
                logger?.error("Error creating connection")
                throw e
            }
            return connection
        }

        @JvmStatic
        @Throws(SpikeExceptions.SpikeUnpackException::class)
        public fun unpackConnection(
            context: Context,
            connection: String,
            logger: SpikeLogger? = null
        ): SpikeConnection {
            // Builds its own Moshi because no connection instance exists yet; the Kotlin
            // reflection factory lets it map Kotlin classes such as ConnectionState.
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()

            val connectionStateAdapter = moshi.adapter(ConnectionState::class.java)

            val healthLogger = HealthLogger(logger)

            // Decryption, parsing and construction failures all collapse into
            // SpikeUnpackException, and the cause is not kept.
            try {
                val parsedConnectionState =
                    connectionStateAdapter.fromJson(AesCrypto.decrypt(connection))

                // A null parse result also lands here, giving a connection with null state and a
                // null key, whose guarded methods then throw SpikeConnectionIsClosedException.
                if (parsedConnectionState?.callbackUrl == null) {
                    val newConnection = SpikeConnection(context, healthLogger)
                    newConnection.connectionState = parsedConnectionState
                    newConnection.zenleDor.apiKey = parsedConnectionState?.authToken
                    newConnection.zenleDor.deviceId = ""
                    return newConnection
                } else if (parsedConnectionState.callbackUrl.isBlank()) {
                    val newConnection = SpikeConnection(context, healthLogger)
                    newConnection.connectionState = parsedConnectionState
                    newConnection.zenleDor.apiKey = parsedConnectionState.authToken
                    newConnection.zenleDor.deviceId = ""
                    return newConnection
                } else {
                    // A non-blank callback URL selects SpikeWebhookConnection and is stored as the
                    // client's deviceId, where plain connections keep "".
                    val newConnection = SpikeWebhookConnection(
                        context,
                        healthLogger
                    )
                    newConnection.connectionState = parsedConnectionState
                    newConnection.zenleDor.apiKey = parsedConnectionState.authToken
                    newConnection.zenleDor.deviceId = parsedConnectionState.callbackUrl
                    return newConnection
                }


            } catch (e: Exception) {
                logger?.error("Error unpacking connection")
                throw SpikeExceptions.SpikeUnpackException
            }
        }
    }
}
