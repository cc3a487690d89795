// Stand-in for the Health Connect client API (the early API isn't served; the on-device provider can't run here).
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

/** A permission is its Android name, e.g. "android.permission.health.READ_STEPS". */
data class HealthPermission(val permission: String) {
    companion object {
        private val special = mapOf(
            "ExerciseSession" to "EXERCISE", "SleepSession" to "SLEEP", "SleepStage" to "SLEEP",
            "HeartRateVariabilityRmssd" to "HEART_RATE_VARIABILITY",
        )

        fun createReadPermission(recordType: KClass<out Record>): HealthPermission {
            val base = recordType.java.simpleName.removeSuffix("Record")
            val name = special[base] ?: base.replace(Regex("(?<=[a-z])(?=[A-Z])"), "_").uppercase()
            return HealthPermission("android.permission.health.READ_$name")
        }
    }
}
