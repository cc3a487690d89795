/*
 * Turns a date range into breathing data by reading each day's records, uploading them through the
 * data client and mapping the reply. getData and postData share one order of steps: split the
 * range, stamp collectedAt, read, stamp submittedAt, log, send. getData builds SpikeBreathingData
 * from the processed reply, while postData builds a SpikeWebhookJob that names this type. A result
 * other than Success is logged and thrown as SpikeServerException.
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

/** Breathing data type: reads per-day records, uploads them to Spike and returns data or a webhook job. */
class SpikeBreathingDataType : SpikeDataType<SpikeBreathingData>() {

    /**
     * Returns the server's processed breathing reply for the uploaded records; logging runs only
     * if a logger is supplied.
     */
    internal override suspend fun getData(
        healthDataReader: HealthDataReader,
        zenleDor: SpikeDataClient,
        spikeUserId: String,
        from: OffsetDateTime,
        to: OffsetDateTime,
        logger: HealthLogger?
    ): SpikeBreathingData {
        val days = HealthDataUtils.splitIntoDays(from, to)
        // Stamped before readBreathingData, with submittedAt stamped after, so the pair brackets
        // the read; a read lasting 4 seconds leaves them about 4 seconds apart.
        val collectedAt = OffsetDateTime.now()
        val rawData = healthDataReader.readBreathingData(days)
        val submittedAt = OffsetDateTime.now()
        logger?.let {
            RawDataLogger.logRawData("SpikeBreathingDataType.getData() with rawData: ", rawData, it)
        }

        // The request carries the caller's from and to unchanged, not the per-day pieces the
        // reader received.
        val response = zenleDor.sendData(
            payload = rawData,
            rawDataType = SpikeRawDataType.BREATHING,
            dateFrom = from,
            dateTo = to,
            collectedAt = collectedAt,
            submittedAt = submittedAt,
            spikeUserId = spikeUserId
        )

        when (response) {
            is Result.Success -> {
                logger?.let {
                    SuccessLogger.logSuccess("SpikeBreathingDataType.getData() success with result: ", response, it)
                }
                val spikeResponse = response.value
                // Each optional date is parsed only when the reply has it; otherwise it stays
                // null. entries passes through unchanged, and the data class replaces null with an
                // empty list.
                return SpikeBreathingData(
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
                    FailureLogger.logFailure("SpikeBreathingDataType.getData() failed with result: ", response, it)
                }
                // Any non-Success result ends here after being logged; the exception has no
                // message.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }

    /**
     * Same read as getData, but the upload goes through sendWebhookJob, so the result describes a
     * job rather than carrying entries.
     */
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
        val rawData = healthDataReader.readBreathingData(days)
        val submittedAt = OffsetDateTime.now()
        logger?.let {
            RawDataLogger.logRawData("SpikeBreathingDataType.postData() with rawData: ", rawData, it)
        }

        val response = zenleDor.sendWebhookJob(
            payload = rawData,
            rawDataType = SpikeRawDataType.BREATHING,
            dateFrom = from,
            dateTo = to,
            collectedAt = collectedAt,
            submittedAt = submittedAt,
            spikeUserId = spikeUserId
        )

        when (response) {
            is Result.Success -> {
                logger?.let {
                    SuccessLogger.logSuccess("SpikeBreathingDataType.postData() success with result: ", response, it)
                }
                val webhookJob = response.value
                // The job's dates are parsed without null checks; type = this records which data
                // type the job came from.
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
                    FailureLogger.logFailure("SpikeBreathingDataType.postData() failed with result: ", response, it)
                }
                // Thrown for every result other than Success, after the optional failure log.
                throw SpikeExceptions.SpikeServerException()
            }
        }
    }
}
