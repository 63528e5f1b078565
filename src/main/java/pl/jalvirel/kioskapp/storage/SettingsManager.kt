/*
 * Keeps the device's settings, its store assignment and the kiosk-mode flag in an encrypted
 * SharedPreferences file. Values come in through saveSettings, saveStoreAssignment,
 * setKioskModeEnabled and updateBrightnessSchedule. Readers either get nullable results or fall
 * back to fixed defaults. Most write paths log and swallow exceptions rather than rethrowing them.
 */
package pl.jalvirel.kioskapp.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import pl.jalvirel.kioskapp.network.DeviceSettings

class SettingsManager(context: Context) {
    
    companion object {
        private const val SOUND_ENABLED_KEY = "sound_enabled"
        private const val VOLUME_LEVEL_KEY = "volume_level"
        private const val BRIGHTNESS_SCHEDULE_START_KEY = "brightness_schedule_start"
        private const val BRIGHTNESS_SCHEDULE_END_KEY = "brightness_schedule_end"
        private const val SETTINGS_VERSION_KEY = "settings_version"
        private const val STORE_ASSIGNED_KEY = "store_assigned"
        private const val STORE_ID_KEY = "store_id"
        private const val STORE_NAME_KEY = "store_name"
        private const val STORE_ADDRESS_KEY = "store_address"
        private const val STORE_NUMBER_KEY = "store_number"
        private const val KIOSK_MODE_ENABLED_KEY = "kiosk_mode_enabled"
    }
    
    /**
     * Each new instance builds the master key and opens the encrypted file again.
     * ScreenScheduleWorker, for example, does this on every run.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    
    /**
     * This file, "kiosk_settings_prefs", is separate from TokenManager's "kiosk_secure_prefs", so
     * clearAll never touches tokens.
     */
    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "kiosk_settings_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    
    /**
     * Only non-null fields are written, so a partial DeviceSettings merges with what is stored: a
     * null volumeLevel keeps the previous volume. apply() writes asynchronously, so a disk failure
     * at that point is not caught here.
     */
    fun saveSettings(settings: DeviceSettings) {
        try {
            val editor = sharedPreferences.edit()
            
            settings.brightnessScheduleStart?.let { editor.putString(BRIGHTNESS_SCHEDULE_START_KEY, it) }
            settings.brightnessScheduleEnd?.let { editor.putString(BRIGHTNESS_SCHEDULE_END_KEY, it) }
            settings.soundEnabled?.let { editor.putBoolean(SOUND_ENABLED_KEY, it) }
            settings.volumeLevel?.let { editor.putInt(VOLUME_LEVEL_KEY, it) }
            // Readers treat a stored version of 0 the same as no version, so saving version 0
            // makes getSettings return null.
            settings.version?.let { editor.putLong(SETTINGS_VERSION_KEY, it) }
            
            editor.apply()
            Log.d("SettingsManager", "Settings saved successfully with version: ${settings.version}")
            
        } catch (e: Exception) {
            Log.e("SettingsManager", "Failed to save settings", e)
        }
    }
    
    /**
     * For example, before any settings are saved the key is absent, the read falls back to 0, and
     * this returns null.
     */
    fun getCurrentSettingsVersion(): Long? {
        val version = sharedPreferences.getLong(SETTINGS_VERSION_KEY, 0L)
        return if (version == 0L) null else version
    }
    
    /**
     * Returns null until a nonzero version has been saved, even if updateBrightnessSchedule has
     * already stored schedule times. The contains checks make absent sound and volume keys come
     * back as null rather than as the fallbacks true and 70.
     */
    fun getSettings(): DeviceSettings? {
        return try {
            val version = sharedPreferences.getLong(SETTINGS_VERSION_KEY, 0L)
            if (version == 0L) return null
            
            DeviceSettings(
                brightnessScheduleStart = sharedPreferences.getString(BRIGHTNESS_SCHEDULE_START_KEY, null),
                brightnessScheduleEnd = sharedPreferences.getString(BRIGHTNESS_SCHEDULE_END_KEY, null),
                soundEnabled = if (sharedPreferences.contains(SOUND_ENABLED_KEY)) 
                    sharedPreferences.getBoolean(SOUND_ENABLED_KEY, true) else null,
                volumeLevel = if (sharedPreferences.contains(VOLUME_LEVEL_KEY)) 
                    sharedPreferences.getInt(VOLUME_LEVEL_KEY, 70) else null,
                version = version
            )
        } catch (e: Exception) {
            Log.e("SettingsManager", "Failed to get settings", e)
            null
        }
    }
    
    /**
     * All five values go into one editor and one apply(), so readers see the flag and the store
     * fields change together.
     */
    fun saveStoreAssignment(storeId: Int, storeName: String, storeAddress: String, storeNumber: String) {
        try {
            val editor = sharedPreferences.edit()
            editor.putInt(STORE_ID_KEY, storeId)
            editor.putString(STORE_NAME_KEY, storeName)
            editor.putString(STORE_ADDRESS_KEY, storeAddress)
            editor.putString(STORE_NUMBER_KEY, storeNumber)
            editor.putBoolean(STORE_ASSIGNED_KEY, true)
            editor.apply()
            
            Log.d("SettingsManager", "Store assignment saved: $storeName ($storeNumber)")
        } catch (e: Exception) {
            Log.e("SettingsManager", "Failed to save store assignment", e)
        }
    }
    
    fun isStoreAssigned(): Boolean {
        return sharedPreferences.getBoolean(STORE_ASSIGNED_KEY, false)
    }
    
    /**
     * If the flag is set but a field is missing, the id falls back to -1 and the text fields to
     * empty strings.
     */
    fun getAssignedStore(): pl.jalvirel.kioskapp.storage.AssignedStore? {
        return try {
            if (isStoreAssigned()) {
                pl.jalvirel.kioskapp.storage.AssignedStore(
                    id = sharedPreferences.getInt(STORE_ID_KEY, -1),
                    name = sharedPreferences.getString(STORE_NAME_KEY, "") ?: "",
                    address = sharedPreferences.getString(STORE_ADDRESS_KEY, "") ?: "",
                    number = sharedPreferences.getString(STORE_NUMBER_KEY, "") ?: ""
                )
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("SettingsManager", "Failed to get assigned store", e)
            null
        }
    }
    
    /**
     * Removes every key in this file, including the version, the store assignment and the kiosk
     * flag. Afterwards getSettings returns null and isKioskModeEnabled returns true again.
     */
    fun clearAll() {
        try {
            sharedPreferences.edit().clear().apply()
            Log.d("SettingsManager", "All settings cleared")
        } catch (e: Exception) {
            Log.e("SettingsManager", "Failed to clear settings", e)
        }
    }
    
    /**
     * If nothing has been stored, including after clearAll, kiosk mode reads as enabled.
     */
    fun isKioskModeEnabled(): Boolean {
        val isEnabled = sharedPreferences.getBoolean(KIOSK_MODE_ENABLED_KEY, true) // Default: włączony
        Log.d("SettingsManager", "isKioskModeEnabled() returning: $isEnabled")
        return isEnabled
    }
    
    fun setKioskModeEnabled(enabled: Boolean) {
        try {
            sharedPreferences.edit().putBoolean(KIOSK_MODE_ENABLED_KEY, enabled).apply()
            Log.d("SettingsManager", "Kiosk mode set to: $enabled")
        } catch (e: Exception) {
            Log.e("SettingsManager", "Failed to set kiosk mode", e)
        }
    }
    
    /**
     * Writes only the two times and leaves the version alone, so ScreenScheduleWorker picks up the
     * change through the getters below while getSettings may still return null.
     */
    fun updateBrightnessSchedule(startTime: String, endTime: String) {
        try {
            val editor = sharedPreferences.edit()
            editor.putString(BRIGHTNESS_SCHEDULE_START_KEY, startTime)
            editor.putString(BRIGHTNESS_SCHEDULE_END_KEY, endTime)
            editor.apply()
            
            Log.d("SettingsManager", "Brightness schedule updated: $startTime - $endTime")
        } catch (e: Exception) {
            Log.e("SettingsManager", "Failed to update brightness schedule", e)
        }
    }
    
    /**
     * Falls back to "08:00" when nothing is stored. The elvis operator only satisfies the nullable
     * return type of getString.
     */
    fun getBrightnessScheduleStart(): String {
        return sharedPreferences.getString(BRIGHTNESS_SCHEDULE_START_KEY, "08:00") ?: "08:00"
    }
    
    /**
     * Falls back to "20:00" when nothing is stored.
     */
    fun getBrightnessScheduleEnd(): String {
        return sharedPreferences.getString(BRIGHTNESS_SCHEDULE_END_KEY, "20:00") ?: "20:00"
    }
}
