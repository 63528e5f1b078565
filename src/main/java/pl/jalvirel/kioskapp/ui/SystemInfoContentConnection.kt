/*
 * Follows the same steps as the bottom-sheet test, but writes into a nullable ConnectionQuality
 * state. The testing flag wraps the suspended test call.
 */
package pl.jalvirel.kioskapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun runContentConnectionTest(
    context: Context,
    isTestingConnection: MutableState<Boolean>,
    connectionQuality: MutableState<ConnectionQuality?>
) {
    isTestingConnection.value = true
    connectionQuality.value = testConnectionQuality(context)
    isTestingConnection.value = false
}
