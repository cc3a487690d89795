/*
 * Moshi codegen models for blood glucose data. GlucoseRawData pairs one GlucoseSummary with a list
 * of timed GlucoseRecord values and implements RawHealthData.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Raw blood glucose data for one day. */
@JsonClass(generateAdapter = true)
data class GlucoseRecord(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "mmol_dl") val mmolDL: Double
)

/**
 * Both averages, under average_mmol_dl and average_mg_dl, are optional and parse to null when
 * absent. Each record's mmol_dl value is required.
 */
@JsonClass(generateAdapter = true)
data class GlucoseSummary(
    @Json(name = "average_mmol_dl") val averageMMolDl: Double?,
    @Json(name = "total_records") val totalRecords: Int,
    @Json(name = "average_mg_dl") val averageMgDl: Double?
)

@JsonClass(generateAdapter = true)
data class GlucoseRawData(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "timezone") val timezone: String,
    @Json(name = "summary") val summary: GlucoseSummary,
    @Json(name = "records") val records: List<GlucoseRecord>
) : RawHealthData
