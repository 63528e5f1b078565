/*
 * Player listener bound to one player and one media item. It logs playback events and turns three
 * kinds of trouble into increments of a shared attempt counter: a video size with a zero side, a
 * surface of exactly 0x0, and a playback error. Each of these increments only while the counter is
 * below 3, so the counter stops at 3 however many failures follow. Beyond that counter, the
 * listener only reads playWhenReady for its log.
 */
package pl.jalvirel.kioskapp

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import pl.jalvirel.kioskapp.media.LocalMediaManager

internal class LocalVideoPlayerListener(
    private val mediaMetadata: LocalMediaManager.LocalMediaMetadata,
    private val player: ExoPlayer,
    private val playerCreationAttempts: MutableState<Int>,
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        // Maps the Media3 state constants to names for the log only; any other value logs as
        // UNKNOWN.
        val stateName = when (state) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_ENDED -> "ENDED"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            else -> "UNKNOWN"
        }
        Log.d("KioskApp", "📺 LocalPlayer state: $stateName (media ${mediaMetadata.id}, playWhenReady=${player.playWhenReady})")
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Detect invalid surface states that require player recreation
        if (videoSize.width == 0 || videoSize.height == 0) {
            Log.e("KioskApp", "❌ Invalid video size (${videoSize.width}x${videoSize.height}) - recreating player")
            // A zero width or height is enough, so 1920x0 qualifies; from a counter of 2 this
            // raises it to 3, and later events only log.
            if (playerCreationAttempts.value < 3) {
                playerCreationAttempts.value++
                Log.d("KioskApp", "🔄 Invalid video size recovery (attempt ${playerCreationAttempts.value})")
            }
        } else {
            Log.d("KioskApp", "🎥 Video size: ${videoSize.width}x${videoSize.height}")
        }
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        // Detect surface destruction/recreation events
        if (width == 0 && height == 0) {
            // Both sides must be zero, so a 0x1080 surface is treated as an ordinary size change.
            Log.e("KioskApp", "❌ Surface disconnected (size 0x0) - recreating player")
            if (playerCreationAttempts.value < 3) {
                playerCreationAttempts.value++
                Log.d("KioskApp", "🔄 Surface disconnect recovery (attempt ${playerCreationAttempts.value})")
            }
        } else {
            Log.d("KioskApp", "📐 Surface size changed: ${width}x${height}")
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        Log.d("KioskApp", "▶️ Player isPlaying changed: $isPlaying (media ${mediaMetadata.id})")
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("KioskApp", "❌ LocalPlayer error for media ${mediaMetadata.id}: ${error.errorCode}, ${error.message}")
        
        if (playerCreationAttempts.value < 3) {
            playerCreationAttempts.value++
            Log.d("KioskApp", "🔄 Retrying player creation (attempt ${playerCreationAttempts.value})")
        }
    }
}
