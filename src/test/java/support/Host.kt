package support

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.Record
import com.zenledor.SpikeConnection
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import spikeapi.SpikeApiServer

/** The host's part for tests: the Health Connect provider, its records and grants, and the data API stand-in. */
object Host {
    const val TOKEN = "test-app-token"
    const val APP_ID = "app-1"

    fun installProvider(context: Context) {
        shadowOf(context.packageManager)
            .installPackage(PackageInfo().apply { packageName = HealthConnectClient.PROVIDER_PACKAGE_NAME })
    }

    /** Starts a server that knows [TOKEN] and points the SDK at it (spike.api.url); close it and clear the property after. */
    fun startServer(): SpikeApiServer = SpikeApiServer(TOKEN).start().also { System.setProperty("spike.api.url", it.url) }

    fun insert(context: Context, vararg records: Record) = runBlocking {
        HealthConnectClient.getOrCreate(context).insertRecords(records.toList())
    }

    /** Grants what the connection asks for, as the Health Connect screen would on RESULT_OK. */
    fun grantAll(context: Context, connection: SpikeConnection) {
        val contract = PermissionController.createRequestPermissionResultContract()
        contract.parseResult(Activity.RESULT_OK, contract.createIntent(context, connection.getRequiredHealthPermissionsMetadata()))
    }
}
