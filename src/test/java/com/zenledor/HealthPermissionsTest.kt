/*
 * Covers a connection's health permissions: the read permissions it declares, the request intent
 * built from them, granting and revoking through the in-memory store, and opening the Health
 * Connect settings. The server is started in a field initializer because the connection is created
 * there too. JUnit builds a new instance for every test, so each test gets its own server and
 * connection, and stopServer closes the server afterwards.
 */
package com.zenledor

import android.app.Activity
import android.content.Intent
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.Host

@RunWith(RobolectricTestRunner::class)
class HealthPermissionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = Host.startServer()
    private val connection = runBlocking {
        SpikeConnection.createConnection(app, Host.APP_ID, Host.TOKEN, "customer-1")
    }

    @After
    fun stopServer() {
        server.close()
        System.clearProperty("spike.api.url")
    }

    @Test
    fun theTwentySixReadPermissionsAreRequired() {
        val perms = connection.getRequiredHealthPermissionsMetadata()
        // The connection is expected to declare 26 read permissions, with STEPS and SLEEP among
        // them.
        assertEquals(26, perms.size)
        assertTrue(perms.all { it.permission.startsWith("android.permission.health.READ_") })
        assertTrue(perms.containsAll(listOf("STEPS", "SLEEP").map { HealthPermission("android.permission.health.READ_$it") }))

        val intent = connection.requestReadAuthorization().createIntent(app, perms)
        assertEquals("androidx.health.ACTION_REQUEST_PERMISSIONS", intent.action)
        assertEquals(perms.map { it.permission }.toSet(),
            intent.getStringArrayExtra(PermissionController.EXTRA_PERMISSIONS)!!.toSet())
    }

    @Test
    fun grantedOnlyBetweenGrantAndRevoke() = runBlocking {
        // The provider is installed first, since the stub's getOrCreate fails without it.
        Host.installProvider(app)
        assertFalse(connection.hasHealthPermissionsGranted())
        val contract = connection.requestReadAuthorization()
        // In the stub, parseResult with RESULT_OK is what writes the grants into the application's
        // store. It has to follow createIntent on the same contract.
        contract.parseResult(Activity.RESULT_OK, contract.createIntent(app, connection.getRequiredHealthPermissionsMetadata()))
        assertTrue(connection.hasHealthPermissionsGranted())
        connection.revokeAllPermissions()
        assertFalse(connection.hasHealthPermissionsGranted())
    }

    @Test
    fun manageHealthConnectStartsTheSettingsInANewTask() {
        connection.manageHealthConnect()
        val started = shadowOf(app).nextStartedActivity
        assertEquals("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS", started.action)
        // The settings screen is started from the application context rather than an activity, and
        // Android requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
