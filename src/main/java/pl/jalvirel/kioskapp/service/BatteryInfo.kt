/*
 * Holds a battery charge level and whether the device is charging.
 */
package pl.jalvirel.kioskapp.service

data class BatteryInfo(
    val level: Int,
    val isCharging: Boolean
)
