package app.health

import app.permissions.HealthLogger

/**
 * Logs a read refused for want of permission, naming the record type.
 */
internal object RecordLogger {
    fun logPermissionNotGranted(recordClass: Class<*>, prefix: StringBuilder, logger: HealthLogger) {
        logger.logError(prefix.append(recordClass.simpleName).toString())
    }
}
