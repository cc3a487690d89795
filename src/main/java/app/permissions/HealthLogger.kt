package app.permissions

import com.zenledor.SpikeLogger

/**
 * Routes log messages to the delegate logger based on log level.
 * Does nothing if the delegate is null or the level is disabled.
 */
class HealthLogger(
    private val delegate: SpikeLogger?,
) {
    fun logDebug(message: String) {
        // The == true test covers a null delegate; delegate is a val, so it smart-casts to
        // non-null inside.
        if (delegate?.isDebugEnabled == true) {
            delegate.debug(message)
        }
    }

    fun logError(message: String) {
        if (delegate?.isErrorEnabled == true) {
            delegate.error(message)
        }
    }

    fun logInfo(message: String) {
        if (delegate?.isInfoEnabled == true) {
            delegate.info(message)
        }
    }
}
