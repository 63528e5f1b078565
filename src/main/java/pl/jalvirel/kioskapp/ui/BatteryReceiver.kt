/*
 * Turns battery-change broadcast intents into Compose state. Each received intent updates the
 * percentage, the charging flag and a Polish status label, all held in MutableState objects owned
 * by the caller, so composables that read them recompose.
 */
package pl.jalvirel.kioskapp.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import androidx.compose.runtime.MutableState

internal class BatteryReceiver(
    private val batteryLevel: MutableState<Int>,
    private val isCharging: MutableState<Boolean>,
    private val batteryStatus: MutableState<String>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            // Level
            val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Scales the raw level to a percentage. For example, level 45 with scale 50 gives
            // 45*100/50f = 90.0, which is truncated to 90.
            batteryLevel.value = (level * 100 / scale.toFloat()).toInt()

            // Status
            val status = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            isCharging.value = status == BatteryManager.BATTERY_STATUS_CHARGING

            // Status text
            val isFull = status == BatteryManager.BATTERY_STATUS_FULL
            val plugged = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            val isPlugged = plugged != 0

            batteryStatus.value = when {
                isFull -> "Pełna bateria"
                isCharging.value -> "Ładowanie"
                isPlugged -> "Podłączony"
                else -> "Bateria"
            }
        }
    }
}
