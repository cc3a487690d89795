/*
 * Wraps the Health Connect permission operations: listing required permissions, opening settings,
 * building a request contract, revoking and checking. Each method logs a debug message, then uses
 * either the lazily built HealthDataReader or a platform call. Any failure is logged as an error
 * and rethrown as a SpikeException. The suspend methods rethrow CancellationException unchanged so
 * that coroutine cancellation is not reported as a permission error.
 */
package app.permissions

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import app.health.HealthDataReader
import com.zenledor.SpikeExceptions
import kotlinx.coroutines.CancellationException

class HealthConnectManager(private val context: Context, internal val logger: HealthLogger?) {

    /**
     * The reader is built on first access and then shared by the other methods. If its constructor
     * throws, Kotlin's lazy stays uninitialized and tries again on the next access.
     */
    internal val readerLazy: Lazy<HealthDataReader> = lazy {
        HealthDataReader(context, logger)
    }

    @Throws(SpikeExceptions.SpikeException::class)
    fun getRequiredPermissions(): Set<HealthPermission> {
        return try {
            logger?.logDebug("Getting required permissions metadata")
            // Reader construction failures land in this catch too. The caller gets only the
            // generic message; the cause appears only in the error log.
            readerLazy.value.permissions
        } catch (e: Exception) {
            logger?.logError("Error while getting required permissions metadata: ${e.message}")
            throw SpikeExceptions.SpikeException("Error while getting required permissions metadata")
        }
    }

    @Throws(SpikeExceptions.SpikeException::class)
    fun openSettings() {
        try {
            logger?.logDebug("Opening Health Connect settings")
            context.startActivity(Intent().apply {
                // Required because the context may not be an Activity, and starting an activity
                // from a non-Activity context needs a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                action = "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"
            })
        } catch (e: Exception) {

            logger?.logError("Error while opening Health Connect settings: ${e.message}")

            // Any failure, such as no activity handling this action, is reported to the caller as
            // Health Connect being unavailable.
            throw SpikeExceptions.SpikeException("Health Connect is not available")
        }

    }

    @Throws(SpikeExceptions.SpikeException::class)
    fun createRequestContract(): ActivityResultContract<Set<HealthPermission>, Set<HealthPermission>> {
        return try {
            logger?.logDebug("Requesting permissions")
            // Touching readerLazy.value builds the reader although the contract never uses it, so
            // reader failures surface here.
            readerLazy.value.logger?.logDebug("Creating request permissions activity contract...")
            PermissionController.createRequestPermissionResultContract()
        } catch (e: Exception) {

            logger?.logError("Error while requesting permissions: ${e.message}")

            throw SpikeExceptions.SpikeException("Error while requesting permissions")
        }
    }

    @Throws(SpikeExceptions.SpikeException::class)
    suspend fun revokeAllPermissions() {
        return try {
            logger?.logDebug("Revoking all permissions")
            val reader = readerLazy.value
            reader.logger?.logInfo("Revoking all permissions...")
            reader.client.permissionController.revokeAllPermissions()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {

            logger?.logError("Error while revoking permissions: ${e.message}")

            throw SpikeExceptions.SpikeException("Error while revoking permissions")
        }
    }

    @Throws(SpikeExceptions.SpikeException::class)
    suspend fun checkPermissions(): Boolean {
        return try {
            logger?.logDebug("Checking permissions")
            readerLazy.value.hasAllPermissions()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {

            logger?.logError("Error while checking permissions: ${e.message}")

            throw SpikeExceptions.SpikeException("Error while checking permissions")
        }
    }
}
