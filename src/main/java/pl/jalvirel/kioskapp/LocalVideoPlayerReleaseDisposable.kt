/*
 * Compose effect cleanup that releases whatever player the shared state holds at disposal time; a
 * null player is skipped.
 */
package pl.jalvirel.kioskapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class LocalVideoPlayerReleaseDisposable(
    private val exoPlayer: MutableState<ExoPlayer?>,
) : DisposableEffectResult {
    
    override fun dispose() {
        exoPlayer.value?.release()
    }
}
