// The short example an app would write: connect, get the read permissions, extract today's steps.
// It runs under Robolectric as a JUnit test (the README's command):
//   mvn -B test -Dtest=SpikeExample -Dsurefire.failIfNoSpecifiedTests=false
// The first lines do the host's part (Health Connect provider and records, the data API stand-in);
// the rest is what an app does.
import android.app.Activity
import android.content.pm.PackageInfo
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import com.zenledor.SpikeConnection
import com.zenledor.SpikeDataTypes
import com.zenledor.SpikeLogger
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import spikeapi.SpikeApiServer
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class SpikeExample {
    @Test
    fun extractTodaysSteps(): Unit = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val from = OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS)
        val to = from.plusDays(1).minusNanos(1)

        // Host's part: a device with Health Connect and a few records of today, and the data API.
        shadowOf(context.packageManager)
            .installPackage(PackageInfo().apply { packageName = HealthConnectClient.PROVIDER_PACKAGE_NAME })
        val app = Metadata(DataOrigin("com.example.watch"))
        fun at(hour: Long) = from.plusHours(hour).toInstant()
        HealthConnectClient.getOrCreate(context).insertRecords(listOf(
            StepsRecord(at(8), from.offset, at(9), from.offset, 1200, metadata = app),
            StepsRecord(at(17), from.offset, at(18), from.offset, 800, metadata = app),
            HeartRateRecord(at(8), from.offset, at(9), from.offset,
                listOf(HeartRateRecord.Sample(at(8), 72), HeartRateRecord.Sample(at(9), 96)), metadata = app),
        ))
        val server = SpikeApiServer("example-app-token").start()
        System.setProperty("spike.api.url", server.url)
        try {

            // What an app does.
            val logger = object : SpikeLogger {
                override val isDebugEnabled = false
                override val isInfoEnabled = true
                override val isErrorEnabled = true
                override fun debug(message: String) = println("debug: $message")
                override fun info(message: String) = println("info: $message")
                override fun error(message: String) = println("error: $message")
            }
            val connection = SpikeConnection.createConnection(context, "example-app", "example-app-token", "user-42", logger)

            // The app launches this contract; the Health Connect screen's part (the user granting) is RESULT_OK.
            val contract = connection.requestReadAuthorization()
            val intent = contract.createIntent(context, connection.getRequiredHealthPermissionsMetadata())
            contract.parseResult(Activity.RESULT_OK, intent)

            val steps = connection.extractData(SpikeDataTypes.STEPS, from, to)
            steps.entries.forEach { println("steps on ${it.date}: ${it.steps}") }
        } finally {
            server.close()
            System.clearProperty("spike.api.url")
        }
    }
}
