/*
 * Robolectric tests of a connection's lifecycle. They cover creating plain and webhook connections
 * against a test server from Host, pack and unpack round trips, a Health Connect read through a
 * restored connection, and the closed state. Each test builds connections through the plain and
 * webhook helpers, and the After hook tears down the server that test started.
 */
package com.zenledor

import androidx.health.connect.client.records.StepsRecord
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.Host

@RunWith(RobolectricTestRunner::class)
class ConnectionLifecycleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so this initializer starts a separate server for
     * every test.
     */
    private val server = Host.startServer()
    private val hook = "https://example.com/hook"
    private val from = OffsetDateTime.parse("2024-03-01T00:00Z")
    private val to = OffsetDateTime.parse("2024-03-01T16:00Z")

    @After
    fun stopServer() {
        server.close()
        // System properties are shared across the whole JVM, so clearing this one after each test
        // keeps it from reaching later tests.
        System.clearProperty("spike.api.url")
    }

    private fun plain() = runBlocking { SpikeConnection.createConnection(app, Host.APP_ID, Host.TOKEN, "customer-1") }
    private fun webhook() = runBlocking {
        SpikeWebhookConnection.createConnection(app, Host.APP_ID, Host.TOKEN, "customer-1", hook)
    }
    private fun ids(c: SpikeConnection) = listOf(c.getAppId(), c.getCustomerUserId(), c.getSpikeUserId())

    @Test
    fun gettersReturnWhatCreationWasGivenOrGot() {
        val c = plain()
        val w = webhook()
        val spikeUserId = c.getSpikeUserId()!!
        assertTrue(spikeUserId.isNotBlank())
        // A non-blank id that differs from the customer id shows it was issued by the server, not
        // echoed from the input.
        assertNotEquals("customer-1", spikeUserId)
        assertEquals(listOf(Host.APP_ID, "customer-1", spikeUserId), ids(c))
        assertEquals(ids(c), ids(w))
        assertEquals(hook, w.postbackUrl)
    }

    @Test
    fun packedPlainConnectionRestoresAndExtracts() {
        val original = plain()
        val restored = SpikeConnection.unpackConnection(app, original.pack())
        // Exact class equality rules out a plain pack coming back as a webhook connection.
        assertEquals(SpikeConnection::class, restored::class)
        assertEquals(ids(original), ids(restored))

        Host.installProvider(app)
        val t = from.plusHours(8)
        // The record runs from 08:00 to 09:00 UTC, inside the 00:00 to 16:00 window of from and
        // to, so the read must include it.
        Host.insert(app, StepsRecord(t.toInstant(), ZoneOffset.UTC, t.plusHours(1).toInstant(), ZoneOffset.UTC, 1234))
        Host.grantAll(app, restored)
        val data = runBlocking { restored.extractData(SpikeDataTypes.STEPS, from, to) }
        assertEquals(original.getSpikeUserId(), data.endUserId)
        // A single entry of 1234 steps shows the restored connection reads the inserted record and
        // nothing else.
        assertEquals(listOf(1234L), data.entries.map { it.steps })
    }

    @Test
    fun packedWebhookConnectionRestoresAsWebhookAndGarbageIsRefused() {
        val packed = webhook().pack()
        val viaBase = SpikeConnection.unpackConnection(app, packed)
        // Unpacking through the base class still yields the webhook kind, so the packed string
        // records which kind it was.
        assertTrue(viaBase is SpikeWebhookConnection)
        for (w in listOf(viaBase as SpikeWebhookConnection, SpikeWebhookConnection.unpackConnection(app, packed))) {
            assertEquals(hook, w.postbackUrl)
        }
        assertThrows(SpikeExceptions.SpikeUnpackException::class.java) { SpikeConnection.unpackConnection(app, "garbled") }
        assertThrows(SpikeExceptions.SpikeUnpackException::class.java) {
            // A valid pack with its first 8 characters dropped is refused, just like arbitrary
            // text.
            SpikeWebhookConnection.unpackConnection(app, packed.drop(8))
        }
    }

    @Test
    fun everyGuardedCallThrowsAfterClose() {
        Host.installProvider(app)
        val c = plain().apply { close() }
        val w = webhook().apply { close() }
        val calls = listOf<() -> Any?>(
            { runBlocking { c.extractData(SpikeDataTypes.STEPS, from, to) } },
            { runBlocking { c.extractData(SpikeDataTypes.STEPS) } },
            { c.getAppId() }, { c.getCustomerUserId() }, { c.getSpikeUserId() },
            { c.getRequiredHealthPermissionsMetadata() }, { c.pack() }, { c.manageHealthConnect() },
            { c.requestReadAuthorization() }, { runBlocking { c.revokeAllPermissions() } },
            { w.postbackUrl }, { w.pack() }, { runBlocking { w.extractAndPostData(SpikeDataTypes.STEPS, from, to) } },
        )
        // Thirteen calls, including the getters and the postbackUrl property, must each throw. A
        // failure here does not say which lambda broke.
        calls.forEach { call -> assertThrows(SpikeExceptions.SpikeConnectionIsClosedException::class.java) { call() } }
    }
}
