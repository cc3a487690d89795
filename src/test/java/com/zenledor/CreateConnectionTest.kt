/*
 * Robolectric tests of createConnection for plain and webhook connections against a test server
 * from Host, and of the exceptions an app sees on bad input. Before each test, setUp installs a
 * Health Connect provider and starts the server. The tests then check server.requestCount to show
 * which failures are caught before a request is made.
 */
package com.zenledor

import android.app.Application
import androidx.health.connect.client.records.StepsRecord
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import spikeapi.SpikeApiServer
import support.Host
import util.AesCrypto
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/** createConnection of both kinds, and the errors an app sees. */
@RunWith(RobolectricTestRunner::class)
class CreateConnectionTest {
    private lateinit var app: Application
    private lateinit var server: SpikeApiServer
    /**
     * This is midnight of the current day in the system offset, so read windows built from it
     * depend on when the tests run.
     */
    private val from = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS)

    @Before fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Host.installProvider(app)
        server = Host.startServer()
    }

    @After fun tearDown() {
        server.close()
        System.clearProperty("spike.api.url")
    }

    private fun connect(customer: String = "customer-1", token: String = Host.TOKEN) =
        runBlocking { SpikeConnection.createConnection(app, Host.APP_ID, token, customer) }

    /**
     * Runs the suspend block inside runBlocking so that assertThrows sees the exception the
     * coroutine throws.
     */
    private fun <E : Throwable> assertFails(expected: Class<E>, block: suspend () -> Unit) {
        assertThrows(expected) { runBlocking { block() } }
    }

    @Test fun plainConnectionKeepsTheEndUserTheServerIssued() {
        val first = connect()
        val id = first.getSpikeUserId()!!
        assertEquals(id, connect().getSpikeUserId())
        assertNotEquals(id, connect("customer-2").getSpikeUserId())
        // Three creations produced three requests. The count is checked before the read below adds
        // its own request.
        assertEquals(3, server.requestCount)
        // The issued id is the one the server accepts data for.
        Host.grantAll(app, first)
        assertEquals(id, runBlocking { first.extractData(SpikeDataTypes.STEPS, from, from.plusHours(1)) }.endUserId)
    }

    @Test fun webhookConnectionKeepsItsPostbackUrl() {
        val plainId = connect().getSpikeUserId()
        val hook = runBlocking {
            SpikeWebhookConnection.createConnection(app, Host.APP_ID, Host.TOKEN, "customer-1", "https://example.com/cb")
        }
        assertEquals("https://example.com/cb", hook.postbackUrl)
        // A webhook connection for the same customer gets the same end user id as the plain one.
        assertEquals(plainId, hook.getSpikeUserId())
    }

    @Test fun malformedPostbackUrlIsRefusedBeforeAnyRequest() {
        assertFails(SpikeExceptions.SpikeInvalidPostbackUrlException::class.java) {
            SpikeWebhookConnection.createConnection(app, Host.APP_ID, Host.TOKEN, "customer-1", "not a url")
        }
        // Zero requests shows the URL is checked before any call to the server.
        assertEquals(0, server.requestCount)
    }

    @Test fun moreThanSevenDaysIsRefusedBeforeSending() {
        val connection = connect()
        Host.grantAll(app, connection)
        assertFails(SpikeExceptions.SpikeInvalidDateRangeException::class.java) {
            connection.extractData(SpikeDataTypes.STEPS, from.minusDays(8), from)
        }
        // The eight-day span fails, and the single request is connect's, so the range is checked
        // before any data is sent.
        assertEquals(1, server.requestCount)
    }

    @Test fun readWithoutPermissionIsRefused() {
        Host.insert(app, StepsRecord(from.toInstant(), from.offset, from.plusHours(1).toInstant(), from.offset, 100))
        val connection = connect()
        assertFails(SpikeExceptions.SpikePermissionsNotGrantedException::class.java) {
            connection.extractData(SpikeDataTypes.STEPS, from, from.plusHours(2))
        }
        // grantAll is not called here, so the read is refused, and again only connect's request
        // reaches the server.
        assertEquals(1, server.requestCount)
    }

    @Test fun wrongTokenIsInvalidCredentials() {
        assertFails(SpikeExceptions.SpikeInvalidCredentialsException::class.java) { connect(token = "wrong-token") }
    }

    @Test fun endUserTheServerNeverIssuedIsAServerError() {
        val state = ConnectionState(Host.TOKEN, "customer-1", Host.APP_ID, "bogus-end-user", "session-1", false, null)
        // Builds a packed string by hand: ConnectionState serialized to JSON with a reflective
        // Moshi adapter, then encrypted with AesCrypto, a form that unpackConnection accepts.
        val json = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(ConnectionState::class.java).toJson(state)
        val connection = SpikeConnection.unpackConnection(app, AesCrypto.encrypt(json))
        Host.grantAll(app, connection)
        assertFails(SpikeExceptions.SpikeServerException::class.java) {
            connection.extractData(SpikeDataTypes.STEPS, from, from.plusHours(1))
        }
        // The count of one shows unpacking made no request of its own, and the server's refusal of
        // the unknown end user surfaces as SpikeServerException.
        assertEquals(1, server.requestCount)
    }
}
