/*
 * Because the class is sealed, a when over SpikeExceptions can cover every subtype without an else
 * branch.
 */
package com.zenledor

/**
 * Every error the SDK throws to the app. mapException in com.dorsario lists each subtype by name.
 */
sealed class SpikeExceptions(message: String? = null) : Exception(message) {
    class SpikeException(message: String) : SpikeExceptions(message)
    /**
     * Object subtypes are singletons: every throw reuses one instance, whose stack trace was
     * filled in when the object was first initialized.
     */
    object SpikeConnectionIsClosedException : SpikeExceptions("Spike connection is closed")
    object SpikeInvalidCredentialsException : SpikeExceptions("Invalid credentials")
    object SpikeInvalidDateRangeException : SpikeExceptions("Date range can't be longer than 7 days")
    object SpikeInvalidPostbackUrlException : SpikeExceptions("Invalid postback URL")
    object SpikePackException : SpikeExceptions("Could not pack the connection")
    object SpikePermissionsNotGrantedException : SpikeExceptions("Health permissions not granted")
    /**
     * The message may be null; the data types throw it with none after a failed upload.
     */
    class SpikeServerException(message: String? = null) : SpikeExceptions(message)
    object SpikeUnpackException : SpikeExceptions("Could not unpack the connection")
}
