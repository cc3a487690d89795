package logging

import app.permissions.HealthLogger

/**
 * Logs a successful API result.
 */
object SuccessLogger {
    fun logSuccess(prefix: String, value: Any?, logger: HealthLogger) {
        logger.logInfo(prefix + value)
    }
}
