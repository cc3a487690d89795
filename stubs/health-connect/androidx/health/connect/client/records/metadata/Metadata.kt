// Stand-in for the Health Connect client API (the early API isn't served; the on-device provider can't run here).
package androidx.health.connect.client.records.metadata

data class DataOrigin(val packageName: String)

data class Metadata(val dataOrigin: DataOrigin = DataOrigin(""))
