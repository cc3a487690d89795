package com.zenledor.model

import com.zenledor.network.response.OxygenSaturationResponseData
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

/** Oxygen saturation data; a null entries list becomes empty and the cast does not check element types. */
class SpikeOxygenSaturationData(
    dateFrom: OffsetDateTime?,
    dateTo: OffsetDateTime?,
    endUserId: String?,
    sources: List<SpikeSource>?,
    collectedAt: OffsetDateTime?,
    entries: List<SpikeResponseData>?
) : SpikeData(dateFrom, dateTo, endUserId, sources, collectedAt) {

    @Suppress("UNCHECKED_CAST")
    val entries: List<OxygenSaturationResponseData> =
        (entries as? List<OxygenSaturationResponseData>) ?: emptyList()
}
