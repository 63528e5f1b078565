/*
 * Compose effect cleanup that unregisters the player's network callback from the connectivity
 * manager.
 */
package pl.jalvirel.kioskapp

import android.net.ConnectivityManager
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult

internal class LocalVideoPlayerNetworkDisposable(
    private val connectivityManager: ConnectivityManager,
    private val networkCallback: LocalVideoPlayerNetworkCallback,
) : DisposableEffectResult {
    
    override fun dispose() {
        // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
        // registered; the catch logs it so disposal still completes.
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            Log.d("KioskApp", "📡 Network callback unregistered")
        } catch (e: Exception) {
            Log.e("KioskApp", "Error unregistering network callback", e)
        }
    }
}
