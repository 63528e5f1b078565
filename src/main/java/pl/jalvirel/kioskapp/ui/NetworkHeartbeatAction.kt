/*
 * Forces a heartbeat and reports the outcome through two Compose states. isHeartbeatLoading is
 * true during the call. heartbeatStatus is cleared first, then set to a Polish success or error
 * message.
 */
package pl.jalvirel.kioskapp.ui

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import pl.jalvirel.kioskapp.service.HeartbeatManager

internal class NetworkHeartbeatAction(
    private val context: Context,
    private val isHeartbeatLoading: MutableState<Boolean>,
    private val heartbeatStatus: MutableState<String?>,
) {
    fun run() {
        try {
            isHeartbeatLoading.value = true
            heartbeatStatus.value = null

            Log.d("HiddenSettings", "Manual heartbeat triggered")
            val heartbeatManager = HeartbeatManager(context)
            heartbeatManager.forceHeartbeat()

            heartbeatStatus.value = "Wymuszono odświeżenie danych"
            Log.d("HiddenSettings", "Manual heartbeat sent successfully")
        } catch (e: Exception) {
            Log.e("HiddenSettings", "Manual heartbeat failed", e)
            heartbeatStatus.value = "Błąd: ${e.message}"
        } finally {
            // Cleared in finally so the loading flag also drops after a failure.
            isHeartbeatLoading.value = false
        }
    }
}
