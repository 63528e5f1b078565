/*
 * Deletes the cached media items other than the one currently shown, then reloads the list and
 * storage figures into shared Compose state. The MutableState arguments act as both input and
 * output: allMedia supplies the ids to delete before it is replaced, isClearing brackets the run,
 * and actionResult gets a Polish status or error message.
 */
package pl.jalvirel.kioskapp.ui

import android.util.Log

import androidx.compose.runtime.MutableState

import pl.jalvirel.kioskapp.media.LocalMediaManager

internal class MediaClearCacheAction(
    private val localMediaManager: LocalMediaManager,
    private val isClearing: MutableState<Boolean>,
    private val actionResult: MutableState<String?>,
    private val currentMedia: MutableState<LocalMediaManager.LocalMediaMetadata?>,
    private val allMedia: MutableState<List<LocalMediaManager.LocalMediaMetadata>>,
    private val storageInfo: MutableState<LocalMediaManager.StorageInfo?>,
) {
    fun run() {
        try {
            isClearing.value = true
            actionResult.value = null

            val activeId = currentMedia.value?.id
            val allFiles = allMedia.value
            var deletedCount = 0

            // When nothing is current, activeId is null and every listed item is deleted. With
            // three items and one of them current, deletedCount ends at 2.
            allFiles.forEach { metadata ->
                if (activeId == null || metadata.id != activeId) {
                    localMediaManager.deleteMedia(metadata.id)
                    deletedCount++
                }
            }

            actionResult.value = "Wyczyszczono $deletedCount plików z cache"

            // Refresh lists
            allMedia.value = localMediaManager.getAllMediaMetadata()
            storageInfo.value = localMediaManager.getStorageInfo()

        } catch (e: Exception) {
            Log.e("MediaManagement", "Clear cache error", e)
            actionResult.value = "Błąd czyszczenia cache: ${e.message}"
        } finally {
            isClearing.value = false
        }
    }
}
