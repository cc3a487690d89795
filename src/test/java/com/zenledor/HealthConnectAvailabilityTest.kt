/*
 * Checks that a connection restored from packed state reports Health Connect as installed exactly
 * when the provider package is registered with Robolectric's package manager.
 */
package com.zenledor

import android.content.pm.PackageInfo
import androidx.health.connect.client.HealthConnectClient
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.zenledor.healthconnect.HealthConnectAvailability
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.AesCrypto

@RunWith(RobolectricTestRunner::class)
class HealthConnectAvailabilityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Packed the way pack() packs, so no server is needed. */
    private fun restored(): SpikeConnection {
        val state = ConnectionState("token", "customer-1", "app-1", "user-1", "session-1", false, null)
        val json = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(ConnectionState::class.java).toJson(state)
        return SpikeConnection.unpackConnection(app, AesCrypto.encrypt(json))
    }

    @Test
    fun installedWhenTheProviderPackageIsInstalled() {
        // Registering the provider with the shadow package manager makes getPackageInfo for that
        // package succeed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = HealthConnectClient.PROVIDER_PACKAGE_NAME
        })
        assertEquals(HealthConnectAvailability.INSTALLED, restored().getHealthConnectAvailability())
    }

    @Test
    fun notInstalledWithoutTheProvider() {
        // Nothing is registered here, so the package lookup fails and NOT_INSTALLED is expected.
        assertEquals(HealthConnectAvailability.NOT_INSTALLED, restored().getHealthConnectAvailability())
    }
}
