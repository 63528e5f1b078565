/*
 * Reconciles local media storage with a server-provided MediaInfo. processMediaInfo first counts
 * which active and soon-due upcoming items lack a READY local copy and reports that count to the
 * download status manager. It then deletes the listed ids, makes the active item available,
 * preloads upcoming items due within seven days, and cleans up expired media. ensureMediaAvailable
 * decides per local status whether to hand an item to MediaDownloadService. The remaining public
 * methods read local state back for status reporting.
 */
package pl.jalvirel.kioskapp.media

import android.content.Context
import android.util.Log
import java.io.File
import pl.jalvirel.kioskapp.logging.AppLoggingManager
import pl.jalvirel.kioskapp.network.MediaInfo
import pl.jalvirel.kioskapp.network.MediaItem

class MediaSyncManager(private val context: Context) {
    
    /**
     * Created per instance, while the two managers below are obtained through getInstance rather
     * than constructed here.
     */
    private val localMediaManager = LocalMediaManager(context)
    private val downloadStatusManager = DownloadStatusManager.getInstance()
    private val appLoggingManager = AppLoggingManager.getInstance(context)
    
    /**
     * Entry point for one sync cycle whose steps run in a fixed order; an exception thrown by a
     * step ends the cycle there and is only logged, not rethrown, so later steps are skipped.
     */
    fun processMediaInfo(mediaInfo: MediaInfo) {
        Log.d("MediaSyncManager", "Processing media info - sync required: ${mediaInfo.syncRequired}")
        
        // Loguj: sync rozpoczęty
        appLoggingManager.logEvent(
            category = "MEDIA_SYNC",
            message = "Processing media info - sync required: ${mediaInfo.syncRequired}, active: ${mediaInfo.activeMedia?.id}, upcoming: ${mediaInfo.upcomingMedia.size}, to_remove: ${mediaInfo.mediaToRemove.size}"
        )
        
        try {
            // Sprawdź które media wymagają pobrania
            var downloadsNeeded = 0
            
            // Sprawdź active media
            if (mediaInfo.activeMedia != null) {
                // An item counts as needing download unless a local record exists with status
                // READY, so DOWNLOADING and CORRUPTED records are counted too; the file on disk is
                // not checked at this stage.
                val localMedia = localMediaManager.getMediaById(mediaInfo.activeMedia.id)
                if (localMedia == null || localMedia.status != LocalMediaManager.MediaStatus.READY) {
                    downloadsNeeded++
                }
            }
            
            // Sprawdź upcoming media które będzie potrzebne
            mediaInfo.upcomingMedia.forEach { media ->
                if (shouldPreload(media)) {
                    // Upcoming items are counted only when shouldPreload accepts them, the same
                    // filter step 3 uses.
                    val localMedia = localMediaManager.getMediaById(media.id)
                    if (localMedia == null || localMedia.status != LocalMediaManager.MediaStatus.READY) {
                        downloadsNeeded++
                    }
                }
            }
            
            // Aktualizuj status pobierania
            if (downloadsNeeded > 0) {
                // For example, a missing active item plus two due upcoming items that are already
                // READY gives a count of 1, so the status manager is told one download is
                // starting.
                downloadStatusManager.setCheckingContent()
                downloadStatusManager.startDownload(downloadsNeeded)
            } else {
                // A count of zero marks all downloads complete before the removals and cleanup
                // below have run.
                downloadStatusManager.completeAllDownloads()
            }
            
            // 1. Usuń nieaktualne media
            if (mediaInfo.mediaToRemove.isNotEmpty()) {
                Log.d("MediaSyncManager", "Removing ${mediaInfo.mediaToRemove.size} media files")
                // Deletion happens after counting, so the count reflects local state from before
                // these ids were removed.
                mediaInfo.mediaToRemove.forEach { mediaId ->
                    localMediaManager.deleteMedia(mediaId)
                    Log.d("MediaSyncManager", "Removed media $mediaId")
                }
            }
            
            // 2. Upewnij się że aktualne aktywne media jest dostępne
            mediaInfo.activeMedia?.let { activeMedia ->
                Log.d("MediaSyncManager", "Processing active media: ${activeMedia.id} - ${activeMedia.title}")
                // Runs before the upcoming loop, so the active item's download request is issued
                // first.
                ensureMediaAvailable(activeMedia)
            }
            
            // 3. Preloaduj nadchodzące media, które aktywują się w oknie preloadu
            if (mediaInfo.upcomingMedia.isNotEmpty()) {
                Log.d("MediaSyncManager", "Processing ${mediaInfo.upcomingMedia.size} upcoming media files")
                mediaInfo.upcomingMedia.forEach { media ->
                    if (shouldPreload(media)) {
                        Log.d("MediaSyncManager", "Preloading upcoming media: ${media.id} - ${media.title}")
                        ensureMediaAvailable(media)
                    } else {
                        Log.d("MediaSyncManager", "Skipping preload for media ${media.id} - too far in future")
                    }
                }
            }
            
            // 4. Wyczyść wygasłe media
            localMediaManager.cleanupExpiredMedia()
            
            Log.d("MediaSyncManager", "Media sync processing completed")
            
        } catch (e: Exception) {
            Log.e("MediaSyncManager", "Error processing media info", e)
        }
    }
    
    /**
     * Chooses an action from the local record's status; a READY record whose file has vanished
     * from disk is downloaded again, and any status not matched below is left untouched.
     */
    private fun ensureMediaAvailable(mediaItem: MediaItem) {
        try {
            val localMedia = localMediaManager.getMediaById(mediaItem.id)
            
            when {
                localMedia == null -> {
                    // Media nie istnieje lokalnie - rozpocznij pobieranie
                    Log.d("MediaSyncManager", "Media ${mediaItem.id} not found locally - starting download")
                    startDownload(mediaItem)
                }
                // An in-progress download is left alone rather than requested a second time.
                localMedia.status == LocalMediaManager.MediaStatus.DOWNLOADING -> {
                    Log.d("MediaSyncManager", "Media ${mediaItem.id} already downloading - skipping")
                }
                localMedia.status == LocalMediaManager.MediaStatus.READY -> {
                    Log.d("MediaSyncManager", "Media ${mediaItem.id} exists locally - keeping current video")
                    // Sprawdź czy plik nadal istnieje na dysku
                    val file = File(localMedia.filePath)
                    if (!file.exists()) {
                        Log.w("MediaSyncManager", "Media ${mediaItem.id} file missing - re-downloading")
                        startDownload(mediaItem)
                    } else {
                        Log.d("MediaSyncManager", "Media ${mediaItem.id} file exists - continuing playback")
                    }
                }
                // The corrupted record is not removed before the new download request is made.
                localMedia.status == LocalMediaManager.MediaStatus.CORRUPTED -> {
                    Log.w("MediaSyncManager", "Media ${mediaItem.id} marked as corrupted - re-downloading without deletion")
                    startDownload(mediaItem)
                }
                else -> {
                    Log.d("MediaSyncManager", "Media ${mediaItem.id} in status ${localMedia.status} - no action needed")
                }
            }
        } catch (e: Exception) {
            Log.e("MediaSyncManager", "Error ensuring media ${mediaItem.id} availability", e)
        }
    }
    
    
    /**
     * Exceptions from starting the service are logged and swallowed, so one failing item does not
     * break the loops in processMediaInfo.
     */
    private fun startDownload(mediaItem: MediaItem) {
        try {
            Log.d("MediaSyncManager", "🚀 Requesting download for media ${mediaItem.id}: ${mediaItem.title}")
            
            // Uruchom serwis pobierania
            MediaDownloadService.startDownload(context, mediaItem)
            
            Log.d("MediaSyncManager", "Download service started for media ${mediaItem.id}: ${mediaItem.title}")
        } catch (e: Exception) {
            Log.e("MediaSyncManager", "Error starting download for media ${mediaItem.id}", e)
        }
    }
    
    /**
     * Reads the clock on every call, so the answer for the same item depends on when it is asked.
     */
    private fun shouldPreload(mediaItem: MediaItem): Boolean {
        val now = System.currentTimeMillis()
        val timeUntilActive = mediaItem.activeFrom - now
        
        // Preload jeśli media ma się aktywować w następnych 7 dniach
        val maxPreloadTime = 7 * 24 * 60 * 60 * 1000L // 7 dni
        // Accepts items whose activeFrom lies from now up to 604,800,000 ms ahead; activeFrom
        // three days ahead gives 259,200,000 and is accepted, while an activeFrom already past
        // gives a negative value and is rejected.
        return timeUntilActive <= maxPreloadTime && timeUntilActive >= 0
    }
    
    fun getCurrentMediaStatus(): MediaStatus {
        return try {
            val activeMediaId = localMediaManager.getCurrentActiveMediaId()
            val downloadedIds = localMediaManager.getDownloadedMediaIds()
            
            MediaStatus(
                currentMediaId = activeMediaId,
                downloadedMediaIds = downloadedIds
            )
        } catch (e: Exception) {
            Log.e("MediaSyncManager", "Error getting current media status", e)
            // The failure result has the same shape as a device with no active id and no
            // downloads.
            MediaStatus(null, emptyList())
        }
    }
    
    /**
     * Returns a one-line readable summary, or a fixed fallback text when LocalMediaManager throws.
     */
    fun getStorageStats(): String {
        return try {
            val storageInfo = localMediaManager.getStorageInfo()
            "Media files: ${storageInfo.totalFiles}, Size: ${storageInfo.totalSizeMB}MB, Path: ${storageInfo.mediaDirectory}"
        } catch (e: Exception) {
            Log.e("MediaSyncManager", "Error getting storage stats", e)
            "Storage stats unavailable"
        }
    }
    
    /**
     * currentMediaId is null on lookup failure or when LocalMediaManager reports no active id.
     */
    data class MediaStatus(
        val currentMediaId: Int?,
        val downloadedMediaIds: List<Int>
    )
}
