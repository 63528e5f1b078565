/*
 * Compose effect cleanup that detaches the given lifecycle observer from its lifecycle when the
 * effect is disposed.
 */
package pl.jalvirel.kioskapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle

internal class LocalVideoPlayerLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LocalVideoPlayerLifecycleObserver,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
