/*
 * Moshi codegen models for oxygen saturation data. OxygenSaturationRawData pairs one summary with
 * a list of timed percentage records and implements RawHealthData.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Raw oxygen saturation data for one day. */
@JsonClass(generateAdapter = true)
data class OxygenSaturationRecord(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "percentage") val percentage: Double
)

/**
 * averagePercentage is optional, while each record's percentage is a required Double.
 */
@JsonClass(generateAdapter = true)
data class OxygenSaturationSummary(
    @Json(name = "average_percentage") val averagePercentage: Double?,
    @Json(name = "total_records") val totalRecords: Int
)

@JsonClass(generateAdapter = true)
data class OxygenSaturationRawData(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "timezone") val timezone: String,
    @Json(name = "summary") val summary: OxygenSaturationSummary,
    @Json(name = "records") val records: List<OxygenSaturationRecord>
) : RawHealthData
