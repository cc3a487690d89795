package logging

import app.permissions.HealthLogger

/**
 * Logs a failed API result.
 */
object FailureLogger {
    fun logFailure(prefix: String, value: Any?, logger: HealthLogger) {
        logger.logError(prefix + value)
    }
}
