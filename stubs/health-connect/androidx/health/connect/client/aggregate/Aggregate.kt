// Stand-in for the Health Connect client API (the early API isn't served; the on-device provider can't run here).
package androidx.health.connect.client.aggregate

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

/** A metric knows its record type and computes its value from the matching records (null when none). */
class AggregateMetric<T : Any> internal constructor(
    val recordType: KClass<out Record>,
    val name: String,
    internal val compute: (records: List<Record>, range: TimeRangeFilter) -> T?,
) {
    override fun toString() = name
}

class AggregationResult internal constructor(private val values: Map<AggregateMetric<*>, Any>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(metric: AggregateMetric<T>): T? = values[metric] as T?

    override fun toString() = "AggregationResult$values"
}

internal enum class Agg { TOTAL, AVG, MIN, MAX }

/** A metric that aggregates the numbers [values] gives for each record (e.g. its samples), then [make]s T. */
internal inline fun <reified R : Record, T : Any> metric(
    name: String, agg: Agg, crossinline values: (R) -> List<Double>, crossinline make: (Double) -> T,
) = AggregateMetric(R::class, name) { records, _ ->
    records.filterIsInstance<R>().flatMap { values(it) }.takeIf { it.isNotEmpty() }?.let {
        make(when (agg) { Agg.TOTAL -> it.sum(); Agg.AVG -> it.average(); Agg.MIN -> it.min(); Agg.MAX -> it.max() })
    }
}
