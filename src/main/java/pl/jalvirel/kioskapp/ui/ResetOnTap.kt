/*
 * Pointer-input extension that invokes the supplied callback for each tap detected in this scope.
 */
package pl.jalvirel.kioskapp.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.resetOnTap(resetInactivityTimer: () -> Unit) {
    detectTapGestures(onTap = { resetInactivityTimer() })
}
