/*
 * Builds the cleanup result for a Compose DisposableEffect. When the effect leaves composition,
 * the given receiver is unregistered from the context, and any exception is logged instead of
 * thrown.
 */
package pl.jalvirel.kioskapp.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult

fun batteryReceiverDisposableEffect(
    context: Context,
    batteryReceiver: BroadcastReceiver
): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            try {
                context.unregisterReceiver(batteryReceiver)
                Log.d("HiddenSettingsScreen", "Battery receiver unregistered successfully")
            } catch (e: Exception) {
                Log.e("HiddenSettingsScreen", "Error unregistering battery receiver", e)
            }
        }
    }
}
