package com.zenledor.model

import java.time.OffsetDateTime

/** A job accepted by Spike whose results are delivered to the callback URL. */
class SpikeWebhookJob(
    val notificationId: String,
    val type: SpikeDataType<out SpikeData>,
    val submittedAt: OffsetDateTime,
    val payloadSize: Long,
    val callbackUrl: String,
    val dateFrom: OffsetDateTime,
    val dateTo: OffsetDateTime,
    val collectedAt: OffsetDateTime
)
