package com.zenledor

/**
 * Logger that the app hands in; HealthLogger calls it only for the levels it enables.
 */
interface SpikeLogger {
    val isDebugEnabled: Boolean
    val isInfoEnabled: Boolean
    val isErrorEnabled: Boolean

    fun debug(message: String)
    fun info(message: String)
    fun error(message: String)
}
