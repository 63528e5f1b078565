package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Update request for device settings — all fields optional.
 */
data class UpdateSettingsRequest(
	@SerializedName("brightness_schedule_start")
	val brightnessScheduleStart: String? = null,

	@SerializedName("brightness_schedule_end")
	val brightnessScheduleEnd: String? = null,

	@SerializedName("sound_enabled")
	val soundEnabled: Boolean? = null,

	@SerializedName("volume_level")
	val volumeLevel: Int? = null,

	@SerializedName("client_settings_version")
	val clientSettingsVersion: Long? = null,
)
