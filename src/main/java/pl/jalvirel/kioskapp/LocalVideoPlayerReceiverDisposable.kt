/*
 * Compose effect cleanup that unregisters the video broadcast receiver from the given context.
 */
package pl.jalvirel.kioskapp

import android.content.Context
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult

internal class LocalVideoPlayerReceiverDisposable(
    private val context: Context,
    private val videoReceiver: LocalVideoPlayerVideoReceiver,
) : DisposableEffectResult {

    override fun dispose() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged rather than passed on.
        try {
            context.unregisterReceiver(videoReceiver)
        } catch (e: Exception) {
            Log.e("KioskApp", "Error unregistering video receiver", e)
        }
    }
}
