package com.zenledor.model

import com.zenledor.network.response.SpikeSource
import java.time.OffsetDateTime

/** Common fields of the processed data returned by Spike. */
open class SpikeData(
    val dateFrom: OffsetDateTime?,
    val dateTo: OffsetDateTime?,
    val endUserId: String?,
    val sources: List<SpikeSource>?,
    val collectedAt: OffsetDateTime?
)
