package pl.jalvirel.kioskapp.wifi

/**
 * Immutable WiFi network record; equality and copy cover all five fields, isConnected included.
 */
data class WifiNetwork(
    val ssid: String,
    val bssid: String,
    val signalStrength: Int,
    val isOpen: Boolean,
    val isConnected: Boolean = false
)
