/*
 * Runs testConnectionQuality and stores its result, with isTestingConnection set to true before
 * the test starts and back to false after it returns.
 */
package pl.jalvirel.kioskapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun runBottomSheetConnectionTest(
    context: Context,
    isTestingConnection: MutableState<Boolean>,
    connectionQuality: MutableState<ConnectionQuality>
) {
    isTestingConnection.value = true
    connectionQuality.value = testConnectionQuality(context)
    isTestingConnection.value = false
}
