/*
 * Reads oxygen saturation readings from the device for a date range and uploads them to the Spike
 * client. getData sends them as data and turns the reply into SpikeOxygenSaturationData, while
 * postData sends them as a webhook job and returns a SpikeWebhookJob. Both follow the same order:
 * split the range into days, read the raw data between two timestamps, log it if a logger is
 * given, send it tagged OXYGEN_SATURATION, then either map a Result.Success or throw
 * SpikeServerException. The optional HealthLogger is passed to every log call and to every date
 * parse.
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

class SpikeOxygenSaturationDataType : SpikeDataType<SpikeOxygenSaturationData>() {

    internal override suspend fun getData(
        healthDataReader: HealthDataReader,
        zenleDor: SpikeDataClient,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeOxygenSaturationData {
        // The reader gets the range as per-day pieces from splitIntoDays, but the server still
        // receives the unsplit from and to as dateFrom and dateTo.
        val days = HealthDataUtils.splitIntoDays(from, to)
        // collectedAt is stamped before the read and submittedAt after it, so the pair spans the
        // device read, and both are taken before the request goes out.
        val collectedAt = OffsetDateTime.now()
        val rawData = healthDataReader.readOxygenSaturation(days)
        val submittedAt = OffsetDateTime.now()
        // Logging is skipped entirely when no logger is supplied, and the same guard wraps every
        // log call below.
        logger?.let {
            RawDataLogger.logRawData("SpikeOxygenSaturationDataType.getData() with rawData: ", rawData, it)
        }

        val response = zenleDor.sendData(
            payload = rawData,
            rawDataType = SpikeRawDataType.OXYGEN_SATURATION,
            dateFrom = from,
            dateTo = to,
            collectedAt = collectedAt,
            submittedAt = submittedAt,
            spikeUserId = spikeUserId
        )

        // Any result other than Result.Success, whatever its kind, falls into the else branch.
        when (response) {
            is Result.Success -> {
                logger?.let {
                    SuccessLogger.logSuccess("SpikeOxygenSaturationDataType.getData() success with result: ", response, it)
                }
                val spikeResponse = response.value
                // The server's date fields are optional here: each is parsed only when present and
                // left null otherwise, while endUserId, sources and entries pass through
                // unchanged.
                return SpikeOxygenSaturationData(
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
                    FailureLogger.logFailure("SpikeOxygenSaturationDataType.getData() failed with result: ", response, it)
                }
                // The exception is built without the response, so the failure log above is the
                // only record of the failing result, and there is none when logger is null.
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
        val days = HealthDataUtils.splitIntoDays(from, to)
        val collectedAt = OffsetDateTime.now()
        val rawData = healthDataReader.readOxygenSaturation(days)
        val submittedAt = OffsetDateTime.now()
        logger?.let {
            RawDataLogger.logRawData("SpikeOxygenSaturationDataType.postData() with rawData: ", rawData, it)
        }

        // The payload and metadata match getData, but they go out as a webhook job, so the reply
        // describes the queued job rather than the data.
        val response = zenleDor.sendWebhookJob(
            payload = rawData,
            rawDataType = SpikeRawDataType.OXYGEN_SATURATION,
            dateFrom = from,
            dateTo = to,
            collectedAt = collectedAt,
            submittedAt = submittedAt,
            spikeUserId = spikeUserId
        )

        when (response) {
            is Result.Success -> {
                logger?.let {
                    SuccessLogger.logSuccess("SpikeOxygenSaturationDataType.postData() success with result: ", response, it)
                }
                val webhookJob = response.value
                // Unlike getData, the job's date strings go to parseDateTime without a null check,
                // and type = this ties the job back to this data type instance.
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
                    FailureLogger.logFailure("SpikeOxygenSaturationDataType.postData() failed with result: ", response, it)
                }
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }

}
