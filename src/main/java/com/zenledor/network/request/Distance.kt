/*
 * Moshi codegen models for distance data. DistanceRawData pairs one DistanceSummary with a list of
 * timed meter records and implements RawHealthData for use in a SpikeRequest.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Raw distance data for one day. */
@JsonClass(generateAdapter = true)
data class DistanceRecord(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "meters") val meters: Double
)

@JsonClass(generateAdapter = true)
data class DistanceSummary(
    @Json(name = "average_meters") val averageMeters: Double?,
    @Json(name = "total_records") val totalRecords: Int,
    @Json(name = "total_distance_in_meters") val totalDistanceInMeters: Double?
)

/**
 * The summary goes under the key base and the records under personal_records, not summary and
 * records as in most raw types. The zone key is time_zone.
 */
@JsonClass(generateAdapter = true)
data class DistanceRawData(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "time_zone") val timeZone: String,
    @Json(name = "base") val base: DistanceSummary,
    @Json(name = "personal_records") val personalRecords: List<DistanceRecord>
) : RawHealthData
