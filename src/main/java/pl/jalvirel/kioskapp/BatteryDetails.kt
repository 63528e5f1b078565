/*
 * Immutable snapshot of battery state; all fields except level and the charging flag may be null.
 */
package pl.jalvirel.kioskapp

internal data class BatteryDetails(
    val level: Int,
    val isCharging: Boolean,
    val temperatureCelsius: Float?,
    val voltageMillivolts: Int?,
    val technology: String?,
    val health: String?,
    val pluggedType: String?,
    val status: String?
)
