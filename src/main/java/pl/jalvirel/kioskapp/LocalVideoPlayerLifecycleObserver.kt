/*
 * Lifecycle observer that keeps the shared player going across resume and pause by reading the
 * player from shared Compose state and writing back the paused flag and the attempt counter. On
 * resume, a player that is not playing is either restarted or, when it holds no media items, left
 * as is while the counter is bumped. On pause, it drops playWhenReady and marks the video paused.
 * A null player makes both callbacks do nothing.
 */
package pl.jalvirel.kioskapp

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class LocalVideoPlayerLifecycleObserver(
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val playerCreationAttempts: MutableState<Int>,
    private val isVideoPaused: MutableState<Boolean>,
) : DefaultLifecycleObserver {

    override fun onResume(owner: LifecycleOwner) {
        Log.d("KioskApp", "🔄 Lifecycle onResume - checking player state")
        
        exoPlayer.value?.let { player ->
            Log.d("KioskApp", "Player state: ${player.playbackState}, playWhenReady: ${player.playWhenReady}, isPlaying: ${player.isPlaying}")
            
            // Force restart if player exists but is not playing after resume
            if (!player.isPlaying) {
                Log.d("KioskApp", "⚠️ Player not playing in onResume - forcing restart")
                
                if (player.mediaItemCount == 0) {
                    Log.e("KioskApp", "❌ Player has no media items - recreating player")
                    // Only the shared counter changes here, and it rises on every such resume
                    // whatever its current value.
                    playerCreationAttempts.value++
                } else {
                    player.playWhenReady = true
                    // An IDLE player (after an error) reaches READY only through prepare().
                    if (player.playbackState == Player.STATE_IDLE) player.prepare()
                    player.play()
                    Log.d("KioskApp", "▶️ Forced player.play() in onResume")
                }
                
                // Cleared on both branches, the no-media case included.
                isVideoPaused.value = false
            } else {
                Log.d("KioskApp", "✅ Player already playing in onResume")
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        Log.d("KioskApp", "⏸️ Lifecycle onPause - pausing player")
        
        exoPlayer.value?.let { player ->
            player.playWhenReady = false
            isVideoPaused.value = true
        }
    }
}
