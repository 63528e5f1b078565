/*
 * Broadcast receiver for two app-defined actions that start and stop playback from outside the
 * composition. On activation it checks the shared player in order. A missing player or an empty
 * playlist bumps the shared attempt counter. A player that is not playing is prepared if idle and
 * then played, and a playing one is left alone. Deactivation only drops playWhenReady and sets the
 * paused flag. Other actions and a null intent match no branch and do nothing.
 */
package pl.jalvirel.kioskapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class LocalVideoPlayerVideoReceiver(
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val playerCreationAttempts: MutableState<Int>,
    private val isVideoPaused: MutableState<Boolean>,
) : BroadcastReceiver() {
    
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            "pl.jalvirel.kioskapp.SCREEN_ACTIVATED" -> {
                Log.d("KioskApp", "📡 SCREEN_ACTIVATED broadcast received")
                exoPlayer.value?.let { player ->
                    val playbackState = player.playbackState
                    val isPlaying = player.isPlaying
                    Log.d("KioskApp", "Current player state: $playbackState, isPlaying: $isPlaying")
                    
                    // Case 1: No media items - recreate player
                    if (player.mediaItemCount == 0) {
                        Log.e("KioskApp", "❌ Player has no media after SCREEN_ACTIVATED - recreating")
                        // Because let is inline, the return leaves onReceive itself, so the
                        // restart steps below are skipped.
                        playerCreationAttempts.value++
                        return
                    }
                    
                    // Case 2: Player paused or stopped - restart
                    if (!isPlaying) {
                        Log.d("KioskApp", "🔄 Player not playing - forcing restart after SCREEN_ACTIVATED")
                        
                        // An IDLE player, such as one stopped by an error, only moves toward READY
                        // after prepare(), so this must come before play().
                        if (playbackState == Player.STATE_IDLE) {
                            Log.d("KioskApp", "Player in IDLE state - calling prepare()")
                            player.prepare()
                        }
                        
                        player.playWhenReady = true
                        player.play()
                        isVideoPaused.value = false
                        Log.d("KioskApp", "▶️ Player restarted after SCREEN_ACTIVATED")
                    } else {
                        Log.d("KioskApp", "✅ Player already playing after SCREEN_ACTIVATED")
                    }
                } ?: run {
                    // Reached only when no player exists: every path through the let block either
                    // returns from onReceive or ends in a Log call, whose Int result is non-null.
                    Log.e("KioskApp", "❌ No player exists on SCREEN_ACTIVATED - recreating")
                    playerCreationAttempts.value++
                }
            }
            "pl.jalvirel.kioskapp.SCREEN_DEACTIVATED" -> {
                Log.d("KioskApp", "📡 SCREEN_DEACTIVATED broadcast received - pausing video")
                exoPlayer.value?.let {
                    it.playWhenReady = false
                    isVideoPaused.value = true
                    Log.d("KioskApp", "⏸️ Player paused due to SCREEN_DEACTIVATED")
                }
            }
        }
    }
}
