package com.zenledor

/**
 * Raw data types sent to the API; the name labels each raw item, typeName is the request's data_type.
 */
enum class SpikeRawDataType(val typeName: String) {
    GLUCOSE("glucose"),
    HEART("heart"),
    SLEEP("sleep"),
    STEPS("steps"),
    ACTIVITIES_STREAM("activities_stream"),
    ACTIVITIES_SUMMARY("activities_summary"),
    BREATHING("breathing"),
    CALORIES("calories"),
    DISTANCE("distance"),
    OXYGEN_SATURATION("oxygen_saturation"),
    BODY("body"),
}
