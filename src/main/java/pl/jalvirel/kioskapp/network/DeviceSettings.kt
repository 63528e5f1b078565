package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Device settings data class
 */
data class DeviceSettings(
    @SerializedName("brightness_schedule_start")
    val brightnessScheduleStart: String? = null,

    @SerializedName("brightness_schedule_end")
    val brightnessScheduleEnd: String? = null,

    @SerializedName("sound_enabled")
    val soundEnabled: Boolean? = null,

    @SerializedName("volume_level")
    val volumeLevel: Int? = null,

    val version: Long? = null
)
