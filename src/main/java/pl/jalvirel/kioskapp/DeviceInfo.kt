package pl.jalvirel.kioskapp

/**
 * Data class for device information
 */
data class DeviceInfo(
    val serialNumber: String,
    val imei: String,
    val androidVersion: String,
    val apiLevel: Int,
    val manufacturer: String,
    val brand: String,
    val model: String,
    val product: String,
    val deviceName: String,
    val batteryLevel: Int,
    val batteryCharging: Boolean,
    val connectionType: String,
    val wifiSSID: String,
    val uptimeFormatted: String,
    val uptimeMillis: Long,
    val macAddress: String,
    val lastLocationUpdate: String,
    val totalMemory: String,
    val availableMemory: String,
    val storageUsedBytes: Long,
    val storageFreeBytes: Long,
    val storageTotalBytes: Long,
    val totalRamBytes: Long,
    val cpuUsagePercent: Float,
    val memoryUsagePercent: Float,
    val temperatureCelsius: Float,
    // Battery details
    val batteryTemperatureCelsius: Float?,
    val batteryVoltageMillivolts: Int?,
    val batteryTechnology: String?,
    val batteryHealth: String?,
    val batteryPluggedType: String?,
    val batteryStatus: String?
)
