/*
 * When a network becomes available, waits 300 ms on the main thread and then prepares and plays
 * the current player again if it has media but is not playing. Losing a network only logs.
 */
package pl.jalvirel.kioskapp

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class LocalVideoPlayerNetworkCallback(
    private val exoPlayer: MutableState<ExoPlayer?>,
) : ConnectivityManager.NetworkCallback() {
    
    override fun onAvailable(network: Network) {
        Log.d("KioskApp", "🌐 Network available - checking player state")
        
        exoPlayer.value?.let { player ->
            Handler(Looper.getMainLooper()).postDelayed({
                if (!player.isPlaying && player.mediaItemCount > 0) {
                    Log.d("KioskApp", "🔄 Network changed - forcing player restart")
                    player.prepare()
                    player.play()
                } else {
                    Log.d("KioskApp", "✅ Player already playing after network change")
                }
            }, 300)
        }
    }
    
    override fun onLost(network: Network) {
        Log.d("KioskApp", "🌐 Network lost - player will continue with local media")
    }
}
