package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Ping-back do serwera: stan urządzenia, wersje oraz pobrane media.
 * Wszystkie pola są nullable, poza downloadedMediaIds (domyślnie pusta lista).
 */
data class HeartbeatRequest(
    // Identity
    @SerializedName("android_version") val androidVersion: String? = null,
    @SerializedName("api_level") val apiLevel: String? = null,
    @SerializedName("manufacturer") val manufacturer: String? = null,
    @SerializedName("brand") val brand: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("product") val product: String? = null,

    // Connectivity / power
    @SerializedName("connection_type") val connectionType: String? = null,
    @SerializedName("is_charging") val isCharging: Boolean? = null,
    @SerializedName("uptime_seconds") val uptimeSeconds: Int? = null,
    @SerializedName("battery_level") val batteryLevel: Int? = null,

    // Versions
    @SerializedName("current_app_version") val currentAppVersion: String? = null,
    @SerializedName("current_build_number") val currentBuildNumber: Int? = null,
    @SerializedName("current_media_version") val currentMediaVersion: String? = null,

    // Resources
    @SerializedName("storage_used") val storageUsed: Long? = null,
    @SerializedName("storage_total") val storageTotal: Long? = null,
    @SerializedName("storage_free") val storageFree: Long? = null,
    @SerializedName("total_ram") val totalRam: Long? = null,
    @SerializedName("cpu_usage") val cpuUsage: Float? = null,
    @SerializedName("memory_usage") val memoryUsage: Float? = null,
    @SerializedName("temperature") val temperature: Float? = null,
    @SerializedName("battery_temperature") val batteryTemperature: Float? = null,

    @SerializedName("current_settings_version") val currentSettingsVersion: Long? = null,

    // Timing
    @SerializedName("client_time") val clientTime: Long? = null,

    // Media
    @SerializedName("current_media_id") val currentMediaId: Int? = null,
    @SerializedName("downloaded_media_ids") val downloadedMediaIds: List<Int> = emptyList(),

    @SerializedName("screen_on") val screenOn: Boolean? = null,

    // Battery
    @SerializedName("battery_voltage_mv") val batteryVoltageMv: Int? = null,
    @SerializedName("battery_technology") val batteryTechnology: String? = null,
    @SerializedName("battery_health") val batteryHealth: String? = null,
    @SerializedName("battery_plugged_type") val batteryPluggedType: String? = null,
    @SerializedName("battery_status") val batteryStatus: String? = null,

    @SerializedName("current_game_version") val currentGameVersion: String? = null
)
