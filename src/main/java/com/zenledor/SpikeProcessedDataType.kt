package com.zenledor

/**
 * Processed data types; typeName is the data_type label of each response entry.
 */
enum class SpikeProcessedDataType(val typeName: String) {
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
