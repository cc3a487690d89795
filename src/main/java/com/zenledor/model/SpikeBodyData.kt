package com.zenledor.model

import com.zenledor.network.response.BodyResponseData
import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

/** Body data; a null entries list becomes empty and the cast does not check element types. */
class SpikeBodyData(
    dateFrom: OffsetDateTime?,
    dateTo: OffsetDateTime?,
    endUserId: String?,
    sources: List<SpikeSource>?,
    collectedAt: OffsetDateTime?,
    entries: List<SpikeResponseData>?
) : SpikeData(dateFrom, dateTo, endUserId, sources, collectedAt) {

    @Suppress("UNCHECKED_CAST")
    val entries: List<BodyResponseData> =
        (entries as? List<BodyResponseData>) ?: emptyList()
}
