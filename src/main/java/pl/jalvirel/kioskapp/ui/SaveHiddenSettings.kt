/*
 * Saves the brightness start and end times locally, then, if the device is registered, sends them
 * to the backend with the current settings version and handles the response. A success or a
 * version conflict stores the server's settings, and a conflict also copies the server times back
 * into the UI state. A failed request sets a Polish error text. Each handled outcome refreshes the
 * screen schedule, and isSaving stays true for the whole run.
 */
package pl.jalvirel.kioskapp.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.network.DeviceSettings
import pl.jalvirel.kioskapp.network.Result
import pl.jalvirel.kioskapp.network.UpdateSettingsResult
import pl.jalvirel.kioskapp.service.ScreenScheduleService
import pl.jalvirel.kioskapp.storage.SettingsManager
import pl.jalvirel.kioskapp.storage.TokenManager

// Helper function to save settings
internal suspend fun saveHiddenSettings(
    settingsManager: SettingsManager,
    tokenManager: TokenManager,
    apiManager: ApiManager,
    context: Context,
    isSaving: MutableState<Boolean>,
    saveError: MutableState<String?>,
    brightnessStart: MutableState<String>,
    brightnessEnd: MutableState<String>
) {
    try {
        isSaving.value = true
        // Clears the error from any earlier attempt, so an old message does not outlive a new
        // save.
        saveError.value = null

        // Save brightness schedule locally
        settingsManager.updateBrightnessSchedule(
            brightnessStart.value,
            brightnessEnd.value
        )

        // Only sync with backend if device is registered
        if (tokenManager.isDeviceRegistered()) {
            val currentVersion = settingsManager.getCurrentSettingsVersion()

            // The two nulls fill the other DeviceSettings fields. The local version is passed both
            // inside the object and as the second argument to updateSettings.
            val settingsToUpdate = DeviceSettings(
                brightnessStart.value,
                brightnessEnd.value,
                null,
                null,
                currentVersion
            )

            val updateResult = apiManager.updateSettings(settingsToUpdate, currentVersion)

            when (updateResult) {
                is Result.Success -> {
                    when (val settingsResult = updateResult.data) {
                        is UpdateSettingsResult.Success -> {
                            Log.d("HiddenSettings", "Settings synced successfully")
                            settingsManager.saveSettings(settingsResult.settings)

                            // Update the schedule since settings changed
                            ScreenScheduleService.updateSchedule(context)
                        }
                        is UpdateSettingsResult.Conflict -> {
                            Log.w("HiddenSettings", "Settings conflict - using server version")
                            settingsManager.saveSettings(settingsResult.settings)

                            // Update UI with server values
                            brightnessStart.value = settingsResult.settings.brightnessScheduleStart
                                ?: brightnessStart.value
                            brightnessEnd.value = settingsResult.settings.brightnessScheduleEnd
                                ?: brightnessEnd.value

                            // Update the schedule with new settings
                            ScreenScheduleService.updateSchedule(context)
                        }
                    }
                }
                is Result.Failure -> {
                    Log.e("HiddenSettings", "Failed to sync settings: ${updateResult.exception.message}")
                    // The local save already succeeded above, so only the sync is reported as
                    // failed.
                    saveError.value = "Nie udało się zsynchronizować z serwerem"

                    // Still update local schedule
                    ScreenScheduleService.updateSchedule(context)
                }
            }
        } else {
            // Still update the schedule since the times changed locally
            ScreenScheduleService.updateSchedule(context)
        }

    } catch (e: Exception) {
        Log.e("HiddenSettings", "Error saving settings", e)
        // Exceptions from the local save, the registration check or the network call all end here
        // with one generic message, and the finally block still clears isSaving.
        saveError.value = "Błąd podczas zapisywania ustawień"
    } finally {
        isSaving.value = false
    }
}
