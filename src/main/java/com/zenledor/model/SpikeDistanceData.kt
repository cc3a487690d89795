package com.zenledor.model

import com.zenledor.network.response.DistanceResponseData
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

/** Distance data; a null entries list becomes empty and the cast does not check element types. */
class SpikeDistanceData(
    dateFrom: OffsetDateTime?,
    dateTo: OffsetDateTime?,
    endUserId: String?,
    sources: List<SpikeSource>?,
    collectedAt: OffsetDateTime?,
    entries: List<SpikeResponseData>?
) : SpikeData(dateFrom, dateTo, endUserId, sources, collectedAt) {

    @Suppress("UNCHECKED_CAST")
    val entries: List<DistanceResponseData> =
        (entries as? List<DistanceResponseData>) ?: emptyList()
}
