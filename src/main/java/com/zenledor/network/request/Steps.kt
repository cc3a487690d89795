/*
 * Moshi codegen models for step data. StepsRawData pairs one StepsSummary with a list of timed,
 * per-source StepsRecord counts and implements RawHealthData.
 */
package com.zenledor.network.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Raw steps data for one day. */
@JsonClass(generateAdapter = true)
data class StepsRecord(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "end_time") val endTime: String,
    @Json(name = "count") val count: Long,
    @Json(name = "source") val source: String
)

/**
 * maxStepCountPerSource is required while averageSteps is optional. Because averageSteps is a
 * Long, a fractional average in JSON fails to parse.
 */
@JsonClass(generateAdapter = true)
data class StepsSummary(
    @Json(name = "average_steps") val averageSteps: Long?,
    @Json(name = "total_records") val totalRecords: Int,
    @Json(name = "max_step_count_per_source") val maxStepCountPerSource: Long
)

@JsonClass(generateAdapter = true)
data class StepsRawData(
    @Json(name = "start_time") val startTime: String,
    @Json(name = "timezone") val timezone: String,
    @Json(name = "summary") val summary: StepsSummary,
    @Json(name = "records") val records: List<StepsRecord>
) : RawHealthData
