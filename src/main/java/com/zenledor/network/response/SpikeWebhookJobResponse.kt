package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Job response delivered in a webhook context.
 *
 *   - accountId, applicationId, endUserId: identity fields
 *   - dataType: the data category sent in the webhook
 *   - payloadSize: payload size
 *   - callbackUrl: callback URL of the job
 *   - dateFrom / dateTo: time range of the webhook data
 */
@JsonClass(generateAdapter = true)
data class SpikeWebhookJobResponse(
    @Json(name = "account_id")        val accountId: String = "",
    @Json(name = "application_id")    val applicationId: String = "",
    @Json(name = "end_user_id")       val endUserId: String = "",
    @Json(name = "notification_id")   val notificationId: String = "",
    @Json(name = "data_type")         val dataType: String = "",
    @Json(name = "payload_size")      val payloadSize: Long = 0L,
    @Json(name = "callback_url")      val callbackUrl: String = "",
    @Json(name = "date_from")         val dateFrom: String = "",
    @Json(name = "date_to")           val dateTo: String = "",
    @Json(name = "collected_at")      val collectedAt: String = "",
    @Json(name = "submitted_at")      val submittedAt: String = ""
)
