package com.zenledor.healthconnect

/**
 * Whether the Health Connect provider is installed on the device.
 */
enum class HealthConnectAvailability {
    INSTALLED,
    NOT_INSTALLED,
}
