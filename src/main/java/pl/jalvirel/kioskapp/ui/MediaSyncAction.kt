/*
 * Forces a heartbeat, waits two seconds inside the coroutine, then reloads the current media, the
 * media list and the storage figures into shared Compose state. isSyncing spans the whole run and
 * is cleared in finally. actionResult starts as null and ends with a Polish status or error
 * message.
 */
package pl.jalvirel.kioskapp.ui

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

import pl.jalvirel.kioskapp.media.LocalMediaManager
import pl.jalvirel.kioskapp.service.HeartbeatManager

internal class MediaSyncAction(
    private val context: Context,
    private val localMediaManager: LocalMediaManager,
    private val isSyncing: MutableState<Boolean>,
    private val actionResult: MutableState<String?>,
    private val currentMedia: MutableState<LocalMediaManager.LocalMediaMetadata?>,
    private val allMedia: MutableState<List<LocalMediaManager.LocalMediaMetadata>>,
    private val storageInfo: MutableState<LocalMediaManager.StorageInfo?>,
) {
    suspend fun run() {
        try {
            isSyncing.value = true
            actionResult.value = null

            Log.d("MediaManagement", "Manual heartbeat triggered from Media sync")
            val heartbeatManager = HeartbeatManager(context)
            heartbeatManager.forceHeartbeat()
            // Success is reported as soon as forceHeartbeat returns, before the refresh. If the
            // refresh then throws, the catch overwrites this message with the error text.
            actionResult.value = "Synchronizacja wykonana (heartbeat wysłany)"
            Log.d("MediaManagement", "Manual heartbeat sent successfully")

            // Refresh media list
            delay(2000)
            currentMedia.value = localMediaManager.getActiveMediaForCurrentTime()
            allMedia.value = localMediaManager.getAllMediaMetadata()
            storageInfo.value = localMediaManager.getStorageInfo()

        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation, including during the delay, propagates
            // instead of being shown as a sync error. finally still clears isSyncing.
            throw e
        } catch (e: Exception) {
            Log.e("MediaManagement", "Sync error", e)
            actionResult.value = "Błąd synchronizacji: ${e.message}"
        } finally {
            isSyncing.value = false
        }
    }
}
