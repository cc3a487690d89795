package com.zenledor.model

import api.SpikeDataClient
import app.health.HealthDataReader
import app.permissions.HealthLogger
import java.time.OffsetDateTime

/** A data type that can be read, uploaded and returned as data or as a webhook job. */
abstract class SpikeDataType<T : SpikeData> {

    internal abstract suspend fun getData(
        healthDataReader: HealthDataReader,
        zenleDor: SpikeDataClient,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): T

    internal abstract suspend fun postData(
        healthDataReader: HealthDataReader,
        zenleDor: SpikeDataClient,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeWebhookJob
}
