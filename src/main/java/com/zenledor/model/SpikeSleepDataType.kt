/*
 * Reads sleep records from the device and uploads them to the Spike client tagged SLEEP, in the
 * same way as the oxygen saturation type. getData maps a successful reply into SpikeSleepData, and
 * postData submits a webhook job and returns a SpikeWebhookJob. Each call stamps collectedAt and
 * submittedAt around the read, and when a HealthLogger is given it logs the raw data and then the
 * result or the failure. Any non-success Result throws SpikeServerException, and SpikeSleepData
 * then narrows the generic entries to sleep entries, turning a null list into an empty one.
 */
package com.zenledor.model

import api.Result
import api.SpikeDataClient
import app.health.HealthDataReader
import app.permissions.HealthLogger
import com.zenledor.SpikeExceptions
import com.zenledor.SpikeRawDataType
import logging.FailureLogger
import logging.RawDataLogger
import logging.SuccessLogger
import util.HealthDataUtils
import java.time.OffsetDateTime

class SpikeSleepDataType : SpikeDataType<SpikeSleepData>() {

    internal override suspend fun getData(
        healthDataReader: HealthDataReader,
        zenleDor: SpikeDataClient,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeSleepData {
        // readSleepData takes no range, so from and to do not limit what is read; they reach the
        // server only as dateFrom and dateTo.
        val collectedAt = OffsetDateTime.now()
        val rawData = healthDataReader.readSleepData()
        val submittedAt = OffsetDateTime.now()
        logger?.let {
            RawDataLogger.logRawData("SpikeSleepDataType.getData() with rawData: ", rawData, it)
        }

        // The full from/to range is sent as it is, with no per-day split for sleep.
        val response = zenleDor.sendData(
            payload = rawData,
            rawDataType = SpikeRawDataType.SLEEP,
            dateFrom = from,
            dateTo = to,
            collectedAt= collectedAt,
            submittedAt = submittedAt,
            spikeUserId = spikeUserId
        )

        when (response) {
            is Result.Success -> {
                logger?.let {
                    SuccessLogger.logSuccess("SpikeSleepDataType.getData() success with result: ", response, it)
                }
                val spikeResponse = response.value

                // Optional date strings are parsed only when present, and entries go to
                // SpikeSleepData, which casts them to sleep entries unchecked and puts an empty
                // list in place of null.
                return SpikeSleepData(
                    dateFrom = spikeResponse.dateFrom?.let { HealthDataUtils.parseDateTime(it, logger) },
                    dateTo = spikeResponse.dateTo?.let { HealthDataUtils.parseDateTime(it, logger) },
                    endUserId = spikeResponse.endUserId,
                    sources = spikeResponse.sources,
                    collectedAt = spikeResponse.collectedAt?.let { HealthDataUtils.parseDateTime(it, logger) },
                    entries = spikeResponse.entries
                )
            }
            else -> {
                logger?.let {
                    FailureLogger.logFailure("SpikeSleepDataType.getData() failed with result: ", response, it)
                }
                // SpikeServerException carries no response details, so with a null logger the
                // failing result is not recorded anywhere here.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }

    internal override suspend fun postData(
        healthDataReader: HealthDataReader,
        zenleDor: SpikeDataClient,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeWebhookJob {
        // The timestamps keep the same order as getData: collectedAt before the read, submittedAt
        // after it and before the request.
        val collectedAt = OffsetDateTime.now()
        val rawData = healthDataReader.readSleepData()
        val submittedAt = OffsetDateTime.now()
        logger?.let {
            RawDataLogger.logRawData("SpikeSleepDataType.postData() with rawData: ", rawData, it)
        }

        val response = zenleDor.sendWebhookJob(
            payload = rawData,
            rawDataType = SpikeRawDataType.SLEEP,
            dateFrom = from,
            dateTo = to,
            collectedAt= collectedAt,
            submittedAt = submittedAt,
            spikeUserId = spikeUserId
        )

        when (response) {
            is Result.Success -> {
                logger?.let {
                    SuccessLogger.logSuccess("SpikeSleepDataType.postData() success with result: ", response, it)
                }
                val webhookJob = response.value
                // The webhook's date fields are parsed without a null check, and type = this
                // records that the job came from this sleep data type.
                return SpikeWebhookJob(
                    notificationId = webhookJob.notificationId,
                    type = this,
                    submittedAt = HealthDataUtils.parseDateTime(webhookJob.submittedAt, logger),
                    payloadSize = webhookJob.payloadSize,
                    callbackUrl = webhookJob.callbackUrl,
                    dateFrom = HealthDataUtils.parseDateTime(webhookJob.dateFrom, logger),
                    dateTo = HealthDataUtils.parseDateTime(webhookJob.dateTo, logger),
                    collectedAt = HealthDataUtils.parseDateTime(webhookJob.collectedAt, logger)
                )

            }
            else -> {
                logger?.let {
                    FailureLogger.logFailure("SpikeSleepDataType.postData() failed with result: ", response, it)
                }
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }

}
