package pl.jalvirel.kioskapp

import android.content.Context
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class VideoPlayerPlaceholderReceiverDisposable(
    private val isRegistered: Ref.BooleanRef,
    private val context: Context,
    private val mediaDownloadedReceiver: VideoPlayerPlaceholderMediaReceiver,
) : DisposableEffectResult {

    override fun dispose() {
        // The flag skips unregistering a receiver that was never registered. BooleanRef is shared
        // by reference, so a value set after this disposable is built is still seen here. The try
        // covers a receiver that is already gone.
        if (isRegistered.element) {
            try {
                context.unregisterReceiver(mediaDownloadedReceiver)
                Log.d("KioskApp", "Media downloaded receiver unregistered")
            } catch (e: Exception) {
                Log.e("KioskApp", "Error unregistering media downloaded receiver", e)
            }
        }
    }
}
