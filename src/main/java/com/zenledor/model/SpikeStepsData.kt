package com.zenledor.model

import com.zenledor.network.response.SpikeResponseData
import com.zenledor.network.response.SpikeSource
import com.zenledor.network.response.StepsResponseData
import java.time.OffsetDateTime

/**
 * A null entries list becomes empty, so readers of entries never see null. The cast does not check
 * element types.
 */
class SpikeStepsData(
    dateFrom: OffsetDateTime?,
    dateTo: OffsetDateTime?,
    endUserId: String?,
    sources: List<SpikeSource>?,
    collectedAt: OffsetDateTime?,
    entries: List<SpikeResponseData>?
) : SpikeData(dateFrom, dateTo, endUserId, sources, collectedAt) {

    // Entries arrive as the generic response type and are taken as steps entries unchecked.
    @Suppress("UNCHECKED_CAST")
    val entries: List<StepsResponseData> =
        (entries as? List<StepsResponseData>) ?: emptyList()
}
