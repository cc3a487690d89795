package logging

import app.permissions.HealthLogger

/**
 * Logs the raw data read from Health Connect before it is sent.
 */
object RawDataLogger {
    fun logRawData(prefix: String, value: Any?, logger: HealthLogger) {
        logger.logDebug(prefix + value)
    }
}
