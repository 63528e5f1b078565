/*
 * Suspends while listening for taps in this pointer scope and invokes the supplied callback on
 * each one.
 */
package pl.jalvirel.kioskapp.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.resetOnTapAlternate(resetInactivityTimer: () -> Unit) {
    detectTapGestures(onTap = { resetInactivityTimer() })
}
