/*
 * Wraps the DeviceSettings object that comes back under the response's settings key.
 */
package pl.jalvirel.kioskapp.network

data class UpdateSettingsResponse(
	val settings: DeviceSettings,
)
