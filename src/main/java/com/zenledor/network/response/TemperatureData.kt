/*
 * Moshi model holding optional skin and core temperature readings under snake_case JSON keys.
 */
package com.zenledor.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Either reading is null when its key is missing or null.
 */
@JsonClass(generateAdapter = true)
data class TemperatureData(
    @Json(name = "skin_temperature")  val skinTemperature: SkinTemperatureData?,
    @Json(name = "core_temperature")  val coreTemperature: CoreTemperatureData?
)
