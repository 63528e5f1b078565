/*
 * Builds a one-shot snapshot of an Android device's identity, battery, network, location
 * availability, memory and /data storage as a DeviceInfo. It also offers a separate screen-state
 * check. collectDeviceInfo reads the battery first, then calls each private getter in argument
 * order. Most getters wrap their system query in try/catch, so one failure yields a fallback value
 * instead of aborting the snapshot: the exception message behind a fixed prefix for strings, 0 for
 * numbers, and -1 or null for battery fields. Nothing is cached between calls, so every collection
 * queries the system afresh.
 */
package pl.jalvirel.kioskapp

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.ActivityCompat

/**
 * Only the Context is held. Every system service is looked up again on each call, so an instance
 * can be kept and reused for repeated snapshots.
 */
class DeviceInfoCollector(private val context: Context) {

    /**
     * Battery data is read once into batteryDetails, so all eight battery fields come from the
     * same broadcast rather than from separate reads that could disagree.
     */
    fun collectDeviceInfo(): DeviceInfo {
        val batteryDetails = getBatteryDetails()

        // cpuUsagePercent and temperatureCelsius are always 0 here. uptimeMillis is read after uptimeFormatted, so
        // the two can differ by a few milliseconds. The three storage getters each create their
        // own StatFs, so used + free can drift slightly from total.
        return DeviceInfo(
            serialNumber = getSerialNumber(),
            imei = getIMEI(),
            androidVersion = getAndroidVersion(),
            apiLevel = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER,
            brand = Build.BRAND,
            model = Build.MODEL,
            product = Build.PRODUCT,
            deviceName = Build.DEVICE,
            batteryLevel = batteryDetails.level,
            batteryCharging = batteryDetails.isCharging,
            connectionType = getConnectionType(),
            wifiSSID = getWifiSSID(),
            uptimeFormatted = getUptimeFormatted(),
            uptimeMillis = SystemClock.elapsedRealtime(),
            macAddress = getMacAddress(),
            lastLocationUpdate = getLocationInfo(),
            totalMemory = getTotalMemory(),
            availableMemory = getAvailableMemory(),
            storageUsedBytes = getStorageUsedBytes(),
            storageFreeBytes = getStorageFreeBytes(),
            storageTotalBytes = getStorageTotalBytes(),
            totalRamBytes = getTotalRamBytes(),
            cpuUsagePercent = getCpuUsage(),
            memoryUsagePercent = getMemoryUsage(),
            temperatureCelsius = 0f,
            // Battery details
            batteryTemperatureCelsius = batteryDetails.temperatureCelsius,
            batteryVoltageMillivolts = batteryDetails.voltageMillivolts,
            batteryTechnology = batteryDetails.technology,
            batteryHealth = batteryDetails.health,
            batteryPluggedType = batteryDetails.pluggedType,
            batteryStatus = batteryDetails.status,
        )
    }

    // Free storage for /data partition in bytes
    private fun getStorageFreeBytes(): Long {
        return try {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.absolutePath)
            // availableBlocksLong counts only blocks an app may still use, not every free block.
            // For example, 1,000,000 available blocks of 4096 bytes gives 4,096,000,000 bytes,
            // which is logged as 3906MB after integer division.
            val free = stat.availableBlocksLong * stat.blockSizeLong
            Log.d("DeviceInfo", "Storage /data: free=${free / (1024 * 1024)}MB")
            free
        } catch (e: Exception) {
            Log.e("DeviceInfoCollector", "Error getting free storage", e)
            0L
        }
    }

    /**
     * Build.getSerial is only reached when READ_PHONE_STATE is granted. Without it, a fixed text
     * naming the permission and the current API level is returned. Any exception, including one
     * thrown despite the grant, becomes the exception message behind a fixed prefix, so the caller
     * always receives a string.
     */
    private fun getSerialNumber(): String {
        return try {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Build.getSerial()
            } else {
                "Brak uprawnień READ_PHONE_STATE (API ${Build.VERSION.SDK_INT})"
            }
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting serial number", e)
            "Błąd: ${e.message}"
        }
    }

    private fun getIMEI(): String {
        return try {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // getImei can return null, for example on a device without a phone radio, and that
                // is replaced by fixed text so the field is never null.
                telephonyManager.getImei() ?: "IMEI niedostępny"
            } else {
                "Brak uprawnień READ_PHONE_STATE (API ${Build.VERSION.SDK_INT})"
            }
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting IMEI", e)
            "Błąd: ${e.message}"
        }
    }

    private fun getAndroidVersion(): String = "Android ${Build.VERSION.RELEASE}"

    /**
     * Calling registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED
     * intent without registering anything, so there is nothing to unregister afterwards. A null
     * intent and any exception both produce the same default: level -1, not charging, and every
     * other field null.
     */
    private fun getBatteryDetails(): BatteryDetails {
        return try {
            val batteryIntent = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )

            if (batteryIntent == null) {
                Log.w("DeviceInfo", "Failed to get battery intent - returning defaults")
                // This return leaves the whole function from inside the try, skipping the extra
                // parsing below.
                return BatteryDetails(
                    level = -1,
                    isCharging = false,
                    temperatureCelsius = null,
                    voltageMillivolts = null,
                    technology = null,
                    health = null,
                    pluggedType = null,
                    status = null
                )
            }

            // Basic battery info
            val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Level is multiplied before dividing, and the float result is truncated. Level 45 of
            // scale 50 gives 90, and level 2 of scale 3 gives 66.67, reported as 66. A missing
            // level or scale (-1) or a zero scale yields -1 rather than a division error.
            val batteryPct = if (level >= 0 && scale > 0) ((level * 100).toFloat() / scale).toInt() else -1

            val status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // A FULL battery counts as charging. NOT_CHARGING, DISCHARGING and unknown states all
            // count as not charging, even while a charger is plugged in.
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
            val statusStr = when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "CHARGING"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "DISCHARGING"
                BatteryManager.BATTERY_STATUS_FULL -> "FULL"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "NOT_CHARGING"
                else -> "UNKNOWN"
            }

            // Charging source
            val plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            // Zero means running on battery and maps to UNPLUGGED. A missing extra (-1) or any
            // source not listed here leaves pluggedType null, which differs from the UNKNOWN used
            // for status and health.
            val pluggedType = when (plugged) {
                BatteryManager.BATTERY_PLUGGED_AC -> "AC"
                BatteryManager.BATTERY_PLUGGED_USB -> "USB"
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> "WIRELESS"
                0 -> "UNPLUGGED"
                else -> null
            }

            // Temperature in Celsius (reported in tenths of a degree)
            val tempRaw = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
            // The raw value is in tenths of a degree, so 315 becomes 31.5. Zero and negative
            // readings, including a genuine sub-zero temperature, become null.
            val tempCelsius = if (tempRaw > 0) tempRaw / 10f else null

            // Voltage in millivolts
            val voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
            // Non-positive readings, including the -1 used when the extra is absent, are reported
            // as null rather than as a voltage.
            val voltageMvolts = if (voltage > 0) voltage else null

            // Battery technology (e.g., "Li-poly")
            val tech = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)

            // Health
            val healthRaw = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
            // Any code not listed, including a missing extra, maps to UNKNOWN. On this path health
            // is therefore never null; only the fallback objects carry null.
            val healthStr = when (healthRaw) {
                BatteryManager.BATTERY_HEALTH_GOOD -> "GOOD"
                BatteryManager.BATTERY_HEALTH_COLD -> "COLD"
                BatteryManager.BATTERY_HEALTH_DEAD -> "DEAD"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "OVERHEAT"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "OVER_VOLTAGE"
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "UNSPECIFIED_FAILURE"
                else -> "UNKNOWN"
            }

            // Log battery details for debugging
            Log.d("DeviceInfo", "========== BATTERY DETAILS ==========")
            Log.d("DeviceInfo", "Level: $batteryPct%")
            Log.d("DeviceInfo", "Status: $statusStr (charging: $isCharging)")
            Log.d("DeviceInfo", "Plugged: $pluggedType")
            Log.d("DeviceInfo", "Temperature: ${tempCelsius}°C")
            Log.d("DeviceInfo", "Voltage: ${voltageMvolts}mV")
            Log.d("DeviceInfo", "Technology: $tech")
            Log.d("DeviceInfo", "Health: $healthStr")
            Log.d("DeviceInfo", "====================================")

            BatteryDetails(
                level = batteryPct,
                isCharging = isCharging,
                temperatureCelsius = tempCelsius,
                voltageMillivolts = voltageMvolts,
                technology = tech,
                health = healthStr,
                pluggedType = pluggedType,
                status = statusStr
            )
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error collecting battery details", e)
            BatteryDetails(
                level = -1,
                isCharging = false,
                temperatureCelsius = null,
                voltageMillivolts = null,
                technology = null,
                health = null,
                pluggedType = null,
                status = null
            )
        }
    }

    /**
     * The transport checks run in order Wi-Fi, cellular, Ethernet. A network that reports both
     * Wi-Fi and cellular is labelled as Wi-Fi. Null capabilities, as when no network is active,
     * fall to the no-connection text.
     */
    private fun getConnectionType(): String {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            when {
                activeNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
                activeNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Komórkowe"
                activeNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "Ethernet"
                else -> "Brak połączenia"
            }
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting connection type", e)
            "Błąd: ${e.message}"
        }
    }

    private fun getWifiSSID(): String {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The SSID itself is not read; a fixed placeholder is reported
            "WiFi SSID (Android 10+ ograniczenie)"
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting WiFi SSID", e)
            "Błąd: ${e.message}"
        }
    }

    /**
     * elapsedRealtime counts time since boot, including deep sleep. Hours are not wrapped into
     * days and seconds are dropped. For example, 90,061,000 ms gives 25 hours, and a remainder of
     * 61,000 ms gives 1 minute, so the result is "25h 1m".
     */
    private fun getUptimeFormatted(): String {
        return try {
            val uptimeMillis = SystemClock.elapsedRealtime()
            val hours = uptimeMillis / (1000 * 60 * 60)
            val minutes = (uptimeMillis % (1000 * 60 * 60)) / (1000 * 60)
            "${hours}h ${minutes}m"
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting uptime", e)
            "Błąd: ${e.message}"
        }
    }

    private fun getMacAddress(): String {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The MAC address itself is not read; a fixed placeholder is reported
            "MAC Address (ukryty od Android 6+)"
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting MAC address", e)
            "Błąd: ${e.message}"
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, so an app holding just coarse location gets the
     * no-permission text. The result reports whether a provider is switched on, not whether a fix
     * exists. GPS takes priority in the message when both providers are enabled.
     */
    private fun getLocationInfo(): String {
        return try {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {

                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                when {
                    isGpsEnabled -> "GPS dostępny"
                    isNetworkEnabled -> "Lokalizacja sieciowa dostępna"
                    else -> "Lokalizacja wyłączona"
                }
            } else {
                "Brak uprawnień lokalizacji"
            }
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting location info", e)
            "Błąd: ${e.message}"
        }
    }

    private fun getTotalMemory(): String {
        return try {
            // Runtime.totalMemory is the heap currently reserved by this app's process, not device
            // RAM. For example, 268,435,456 bytes is reported as "256 MB", with integer division
            // truncating any remainder.
            val totalMB = Runtime.getRuntime().totalMemory() / 1024 / 1024
            "${totalMB} MB"
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting total memory", e)
            "Błąd: ${e.message}"
        }
    }

    private fun getAvailableMemory(): String {
        return try {
            // freeMemory is the unused part of that same process heap, so it can grow or shrink as
            // the heap is resized, independently of device RAM.
            val availableMB = Runtime.getRuntime().freeMemory() / 1024 / 1024
            "${availableMB} MB"
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting available memory", e)
            "Błąd: ${e.message}"
        }
    }

    // Used storage for /data partition in bytes (total - available)
    private fun getStorageUsedBytes(): Long {
        return try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val totalBlocks = stat.blockCountLong
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong
            // Used space is total blocks minus app-available blocks, so blocks reserved from apps
            // count as used. With 2,000,000 total blocks, 500,000 available and 4096-byte blocks,
            // used is 6,144,000,000 bytes. Because this method creates its own StatFs, it can
            // disagree slightly with the free and total getters.
            val used = (totalBlocks - availableBlocks) * blockSize
            Log.d("DeviceInfo", "Storage /data: used=${used/(1024*1024)}MB / total=${totalBlocks * blockSize/(1024*1024)}MB")
            used
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting storage usage", e)
            0L
        }
    }

    // Total storage for /data partition in bytes
    private fun getStorageTotalBytes(): Long {
        return try {
            val stat = StatFs(Environment.getDataDirectory().path)
            // This is the full partition size, including blocks reserved from apps. Zero is
            // returned on failure, the same as the other storage getters, so a zero total can mean
            // an error.
            val total = stat.blockCountLong * stat.blockSizeLong
            Log.d("DeviceInfo", "Storage /data: total=${total/(1024*1024)}MB")
            total
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting total storage", e)
            0L
        }
    }

    // Total RAM in bytes
    private fun getTotalRamBytes(): Long {
        return try {
            val memoryInfo = ActivityManager.MemoryInfo()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // getMemoryInfo fills the passed MemoryInfo in place, so totalMem is only meaningful
            // after this call. Unlike getTotalMemory, the value here is device-wide RAM in bytes.
            activityManager.getMemoryInfo(memoryInfo)
            val total = memoryInfo.totalMem
            Log.d("DeviceInfo", "Total RAM: ${total/(1024*1024)}MB")
            total
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting total RAM", e)
            0L
        }
    }

    // CPU usage percentage (0-100)
    // NOTE: Android SELinux blocks access to /proc/stat on modern devices,
    // so this value is always 0. CPU monitoring is not available without root.
    private fun getCpuUsage(): Float {
        Log.d("DeviceInfo", "CPU usage: 0% (unavailable on Android - /proc/stat blocked by SELinux)")
        return 0f
    }

    // RAM usage percentage (0-100)

    private fun getMemoryUsage(): Float {
        return try {
            val memoryInfo = ActivityManager.MemoryInfo()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(memoryInfo)

            val totalMem = memoryInfo.totalMem
            val availableMem = memoryInfo.availMem
            // availMem is device-wide memory the system considers available, so usedMem includes
            // other apps and the kernel, not just this process.
            val usedMem = totalMem - availableMem

            // Obliczenie procentowe użytego RAM
            val usage = (usedMem * 100f / totalMem).coerceIn(0f, 100f)

            // String.format uses the default locale, so the logged decimal separator may be a
            // comma on some devices.
            Log.d("DeviceInfo", "RAM usage: ${String.format("%.1f", usage)}% (used=${usedMem/(1024*1024)}MB / total=${totalMem/(1024*1024)}MB)")
            usage
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error getting memory usage", e)
            0f
        }
    }

    /**
     * This check is public and separate from collectDeviceInfo, so screen state is not part of the
     * snapshot. isInteractive reports whether the device is awake for user interaction. On any
     * exception it returns false, which looks the same to callers as a screen that is off.
     */
    fun isScreenOn(): Boolean {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val screenOn = powerManager.isInteractive
            Log.d("DeviceInfo", "Screen state: ${if (screenOn) "ON" else "OFF"}")
            screenOn
        } catch (e: Exception) {
            Log.e("DeviceInfo", "Error checking screen state", e)
            false
        }
    }

}
