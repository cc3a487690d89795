// Stand-in for the Health Connect client API: the early client API isn't served by any registry and the
// on-device Health Connect provider can't run here. One in-memory store per application plays the device.
package androidx.health.connect.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.InstantRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.util.WeakHashMap
import kotlin.reflect.KClass

interface HealthConnectClient {
    val permissionController: PermissionController
    suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T>
    suspend fun aggregate(request: AggregateRequest): AggregationResult
    suspend fun insertRecords(records: List<Record>)

    companion object {
        const val PROVIDER_PACKAGE_NAME = "com.google.android.apps.healthdata"

        fun isProviderAvailable(context: Context): Boolean = try {
            context.packageManager.getPackageInfo(PROVIDER_PACKAGE_NAME, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        fun getOrCreate(context: Context): HealthConnectClient {
            check(isProviderAvailable(context)) { "Health Connect provider $PROVIDER_PACKAGE_NAME is not installed" }
            return StoreClient(HealthStore.of(context))
        }
    }
}

interface PermissionController {
    suspend fun getGrantedPermissions(permissions: Set<HealthPermission>): Set<HealthPermission>
    suspend fun revokeAllPermissions()

    companion object {
        const val ACTION_REQUEST_PERMISSIONS = "androidx.health.ACTION_REQUEST_PERMISSIONS"
        const val EXTRA_PERMISSIONS = "androidx.health.EXTRA_PERMISSIONS"

        fun createRequestPermissionResultContract(): ActivityResultContract<Set<HealthPermission>, Set<HealthPermission>> =
            RequestPermissionsContract()
    }
}

/** createIntent remembers the context; parseResult(RESULT_OK) grants the named permissions in its store. */
private class RequestPermissionsContract : ActivityResultContract<Set<HealthPermission>, Set<HealthPermission>>() {
    private var context: Context? = null

    override fun createIntent(context: Context, input: Set<HealthPermission>): Intent {
        this.context = context
        return Intent(PermissionController.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PermissionController.EXTRA_PERMISSIONS, input.map { it.permission }.toTypedArray())
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Set<HealthPermission> {
        val store = context?.let { HealthStore.of(it) }
        // The library's parseResult only reads the granted permissions from the returned intent.
        // This stub instead grants the names found in the intent itself, and returns an empty set
        // if createIntent was never called on this contract.
        if (resultCode != Activity.RESULT_OK || store == null) return emptySet()
        val names = intent?.getStringArrayExtra(PermissionController.EXTRA_PERMISSIONS) ?: return emptySet()
        synchronized(store) { store.granted += names }
        return names.map(::HealthPermission).toSet()
    }
}

private class HealthStore {
    val records = mutableListOf<Record>()
    val granted = mutableSetOf<String>()

    fun checkRead(type: KClass<out Record>) {
        val name = HealthPermission.createReadPermission(type).permission
        if (synchronized(this) { name !in granted }) throw SecurityException("Read permission $name is not granted")
    }

    fun select(type: KClass<out Record>, range: TimeRangeFilter, origins: Set<DataOrigin> = emptySet()): List<Record> =
        synchronized(this) {
            records.filter {
                type.java.isInstance(it) && range.contains(it.start) &&
                    (origins.isEmpty() || it.metadata.dataOrigin in origins)
            }
        }.sortedBy { it.start }

    companion object {
        private val stores = WeakHashMap<Context, HealthStore>()
        fun of(context: Context): HealthStore =
            synchronized(stores) { stores.getOrPut(context.applicationContext ?: context) { HealthStore() } }
    }
}

private val Record.start: Instant
    get() = when (this) {
        is InstantRecord -> time
        is IntervalRecord -> startTime
        else -> throw IllegalArgumentException("Unsupported record ${this::class.java.name}")
    }

private class StoreClient(private val store: HealthStore) : HealthConnectClient, PermissionController {
    override val permissionController: PermissionController get() = this

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        store.checkRead(request.recordType)
        // Every match comes back in one response sorted by start, with no paging or page token,
        // unlike the library's readRecords.
        val found = store.select(request.recordType, request.timeRangeFilter).map { request.recordType.java.cast(it) }
        return ReadRecordsResponse(found)
    }

    override suspend fun aggregate(request: AggregateRequest): AggregationResult {
        request.metrics.forEach { store.checkRead(it.recordType) }
        val range = request.timeRangeFilter
        val values = request.metrics.mapNotNull { metric ->
            metric.compute(store.select(metric.recordType, range, request.dataOriginFilter), range)?.let { metric to it }
        }.toMap()
        return AggregationResult(values)
    }

    /**
     * Unlike the library, inserting here needs no write permission and returns no record ids.
     */
    override suspend fun insertRecords(records: List<Record>) {
        records.forEach { it.start } // rejects records of an unknown shape before storing any
        synchronized(store) { store.records += records }
    }

    override suspend fun getGrantedPermissions(permissions: Set<HealthPermission>): Set<HealthPermission> =
        synchronized(store) { permissions.filterTo(mutableSetOf()) { it.permission in store.granted } }

    override suspend fun revokeAllPermissions() {
        synchronized(store) { store.granted.clear() }
    }
}
