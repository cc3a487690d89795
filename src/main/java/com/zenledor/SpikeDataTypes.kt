/*
 * Holds one shared instance of each data type class, built when the object is first used; the
 * chosen instance's getData or postData does the reading and upload for its type.
 */
package com.zenledor

import com.zenledor.model.SpikeActivitiesStreamDataType
import com.zenledor.model.SpikeActivitiesSummaryDataType
import com.zenledor.model.SpikeBodyDataType
import com.zenledor.model.SpikeBreathingDataType
import com.zenledor.model.SpikeCaloriesDataType
import com.zenledor.model.SpikeDistanceDataType
import com.zenledor.model.SpikeGlucoseDataType
import com.zenledor.model.SpikeHeartRateDataType
import com.zenledor.model.SpikeOxygenSaturationDataType
import com.zenledor.model.SpikeSleepDataType
import com.zenledor.model.SpikeStepsDataType

/**
 * The data types an app can pass to extractData and extractAndPostData.
 */
object SpikeDataTypes {
    @JvmField val GLUCOSE = SpikeGlucoseDataType()
    @JvmField val HEART_RATE = SpikeHeartRateDataType()
    @JvmField val SLEEP = SpikeSleepDataType()
    /**
     * The same instance comes back on every access, so a SpikeWebhookJob's type can be compared
     * with these fields by identity.
     */
    @JvmField val STEPS = SpikeStepsDataType()
    @JvmField val ACTIVITIES_STREAM = SpikeActivitiesStreamDataType()
    @JvmField val ACTIVITIES_SUMMARY = SpikeActivitiesSummaryDataType()
    @JvmField val BREATHING = SpikeBreathingDataType()
    @JvmField val CALORIES = SpikeCaloriesDataType()
    @JvmField val DISTANCE = SpikeDistanceDataType()
    @JvmField val OXYGEN_SATURATION = SpikeOxygenSaturationDataType()
    @JvmField val BODY = SpikeBodyDataType()
}
