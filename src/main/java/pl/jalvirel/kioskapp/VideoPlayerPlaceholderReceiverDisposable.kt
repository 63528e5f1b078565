package pl.jalvirel.kioskapp

import android.content.Context
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult

internal class VideoPlayerPlaceholderReceiverDisposable(
    private val isRegistered: Boolean,
    private val context: Context,
    private val mediaDownloadedReceiver: VideoPlayerPlaceholderMediaReceiver,
) : DisposableEffectResult {

    override fun dispose() {
        // The flag skips unregistering a receiver that was never registered. The try covers a
        // receiver that is already gone.
        if (isRegistered) {
            try {
                context.unregisterReceiver(mediaDownloadedReceiver)
                Log.d("KioskApp", "Media downloaded receiver unregistered")
            } catch (e: Exception) {
                Log.e("KioskApp", "Error unregistering media downloaded receiver", e)
            }
        }
    }
}
