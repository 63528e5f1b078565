package pl.jalvirel.kioskapp.network

/**
 * Result of a settings update — success or conflict.
 */
sealed class UpdateSettingsResult {
	/**
	 * Both outcomes carry a full DeviceSettings, so callers get settings either way.
	 */
	data class Success(val settings: DeviceSettings) : UpdateSettingsResult()
	data class Conflict(val settings: DeviceSettings) : UpdateSettingsResult()
}
