package pl.jalvirel.kioskapp.media

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.security.MessageDigest

/**
 * Local Media Manager - handles file storage and media selection logic
 */
/**
 * Each download worker has its own LocalMediaManager: one lock for the whole process keeps their
 * read-modify-write of the metadata file from losing each other's entries.
 */
private val metadataLock = Any()

class LocalMediaManager(private val context: Context) {

    companion object {
        private const val MEDIA_DIR = "media"
        private const val TEMP_DIR = "temp"
        private const val METADATA_FILE = "media_metadata.json"
    }

    private val mediaDir = File(context.filesDir, MEDIA_DIR).apply {
        if (!exists()) mkdirs()
    }

    /**
     * Declared after mediaDir because it is created inside it. mkdirs failures are not detected
     * here.
     */
    private val tempDir = File(mediaDir, TEMP_DIR).apply {
        if (!exists()) mkdirs()
    }

    /**
     * This file is kept outside mediaDir, so getStorageInfo does not count it.
     */
    private val metadataFile = File(context.filesDir, METADATA_FILE)
    private val gson = Gson()

    /**
     * Local media metadata
     */
    data class LocalMediaMetadata(
        val id: Int,
        val title: String,
        val checksum: String,
        val filePath: String,
        val fileSize: Long,
        val activeFrom: Long,
        val downloadedAt: Long,
        val status: MediaStatus
    )

    /**
     * Media download/playback status
     */
    enum class MediaStatus {
        DOWNLOADING,  // 🔄 Currently being downloaded
        READY,        // ✅ Downloaded and verified, ready to play
        CORRUPTED,    // ❌ Download failed or checksum mismatch
        ACTIVE,       // 🎯 Currently playing
        EXPIRED       // Past active date
    }

    /**
     * Select media that should be active right now
     * CRITICAL: Current playing media should ALWAYS continue until new media is FULLY downloaded and ready
     */
    fun getActiveMediaForCurrentTime(): LocalMediaMetadata? {
        // Only READY entries are chosen. ACTIVE entries are never returned here, although
        // getDownloadedMediaIds counts them as downloaded.
        val now = System.currentTimeMillis()
        val allMedia = getAllMediaMetadata()

        // First find the latest ready media based on activeFrom time
        val latestReadyMedia = allMedia
            .filter {
                it.status == MediaStatus.READY &&
                it.activeFrom <= now
            }
            .maxByOrNull { it.activeFrom }

        // If we found active media based on time, return it
        if (latestReadyMedia != null) {
            return latestReadyMedia
        }

        // If no READY media found for current time, check if something is still DOWNLOADING
        // In that case, we should NOT return null - the UI should keep showing the last active media
        val currentlyDownloading = allMedia.firstOrNull { it.status == MediaStatus.DOWNLOADING }

        // This fallback runs only while some entry is DOWNLOADING. A READY entry whose activeFrom
        // is still ahead is not played before its time.
        if (currentlyDownloading != null) {
            // Find the most recent READY media (by download time) to keep playing
            val lastReady = allMedia
                .filter { it.status == MediaStatus.READY && it.activeFrom <= now }
                .maxByOrNull { it.downloadedAt }

            if (lastReady != null) {
                Log.d("LocalMediaManager", "⏳ New media ${currentlyDownloading.id} downloading - keeping previous media ${lastReady.id} playing")
                return lastReady
            }
        }

        // No media available at all
        return null
    }

    /**
     * Get media by ID
     */
    fun getMediaById(id: Int): LocalMediaMetadata? {
        return getAllMediaMetadata().find { it.id == id }
    }

    /**
     * Get list of downloaded media IDs
     */
    fun getDownloadedMediaIds(): List<Int> {
        return getAllMediaMetadata()
            .filter { it.status == MediaStatus.READY || it.status == MediaStatus.ACTIVE }
            .map { it.id }
    }

    /**
     * Get currently active media ID
     */
    fun getCurrentActiveMediaId(): Int? {
        return getActiveMediaForCurrentTime()?.id
    }

    /**
     * Save media metadata
     */
    fun saveMediaMetadata(metadata: LocalMediaMetadata) = synchronized(metadataLock) {
        try {
            // Reads the whole list, changes it and rewrites the file. The order of existing
            // entries is kept.
            val allMetadata = getAllMediaMetadata().toMutableList()

            // Replace existing entry for same ID in place, or add new metadata
            val index = allMetadata.indexOfFirst { it.id == metadata.id }
            if (index >= 0) {
                allMetadata[index] = metadata
            } else {
                allMetadata.add(metadata)
            }

            // Save to file
            val json = gson.toJson(allMetadata)
            metadataFile.writeText(json)

            Log.d("LocalMediaManager", "Saved metadata for media ${metadata.id}, status: ${metadata.status}")

        } catch (e: Exception) {
            Log.e("LocalMediaManager", "Failed to save media metadata", e)
        }
    }

    /**
     * Delete media file and metadata
     */
    fun deleteMedia(id: Int) = synchronized(metadataLock) {
        try {
            val metadata = getMediaById(id)
            // If no entry has this id, nothing is deleted, including any file at
            // getMediaFilePath(id).
            metadata?.let { media ->
                // Delete file
                val file = File(media.filePath)
                // The result of delete() is ignored. The metadata entry is removed even if the
                // file remains.
                if (file.exists()) {
                    file.delete()
                    Log.d("LocalMediaManager", "Deleted media file: ${file.name}")
                }

                // Remove from metadata
                val allMetadata = getAllMediaMetadata().toMutableList()
                allMetadata.removeAll { it.id == id }
                val json = gson.toJson(allMetadata)
                metadataFile.writeText(json)

                Log.d("LocalMediaManager", "Deleted media metadata for ID: $id")
            }

        } catch (e: Exception) {
            Log.e("LocalMediaManager", "Failed to delete media $id", e)
        }
    }

    /**
     * Verify file checksum
     */
    fun verifyChecksum(file: File, expectedChecksum: String): Boolean {
        return try {
            if (!file.exists()) {
                Log.w("LocalMediaManager", "File does not exist: ${file.path}")
                return false
            }

            // Streams the file in 8 KB chunks, so large videos are never held in memory at once.
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { inputStream ->
                val buffer = ByteArray(8192)
                var bytesRead = 0
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }

            // The hex form has two characters per byte, so SHA-256 gives 64 characters. It is
            // compared without regard to case.
            val calculatedChecksum = digest.digest().joinToString("") { "%02x".format(it) }

            // Compare checksums
            val isValid = calculatedChecksum.equals(expectedChecksum, ignoreCase = true)

            Log.d("LocalMediaManager", "Checksum verification for ${file.name}: $isValid")
            Log.d("LocalMediaManager", "Expected: $expectedChecksum")
            Log.d("LocalMediaManager", "Calculated: $calculatedChecksum")

            return isValid

        } catch (e: Exception) {
            Log.e("LocalMediaManager", "Checksum verification failed for ${file.path}", e)
            return false
        }
    }

    /**
     * Get media file path for playback
     */
    fun getMediaFilePath(id: Int): String {
        // The name depends only on the id. The path is built whether or not the file exists.
        return File(mediaDir, "video_$id.mp4").absolutePath
    }

    /**
     * Get temporary file path for download
     */
    fun getTempFilePath(id: Int): String {
        return File(tempDir, "video_${id}_temp.mp4").absolutePath
    }

    /**
     * Move temp file to final location after successful download
     */
    fun moveFromTempToFinal(id: Int): Boolean {
        return try {
            val tempFile = File(getTempFilePath(id))
            val finalFile = File(getMediaFilePath(id))

            if (tempFile.exists()) {
                // Both paths are under filesDir, so this is a rename and not a copy. If it returns
                // false, the temp file stays where it was.
                val moved = tempFile.renameTo(finalFile)
                Log.d("LocalMediaManager", "Moved temp file to final: $moved")
                moved
            } else {
                Log.w("LocalMediaManager", "Temp file does not exist: ${tempFile.path}")
                false
            }
        } catch (e: Exception) {
            Log.e("LocalMediaManager", "Failed to move temp file to final location", e)
            false
        }
    }

    /**
     * Clean up old/expired media
     */
    fun cleanupExpiredMedia() {
        try {
            // The 30L keeps this in Long. 30*24*60*60*1000 = 2,592,000,000, which is more than
            // Int.MAX_VALUE (2,147,483,647).
            val cutoffTime = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000) // 30 days old
            val now = System.currentTimeMillis()

            // The entry that getActiveMediaForCurrentTime picks is kept, however old, so something
            // is left to play.
            val activeId = getActiveMediaForCurrentTime()?.id
            val expiredMedia = getAllMediaMetadata().filter { media ->
                // Delete if downloaded more than 30 days ago AND its active-from time has passed
                media.id != activeId && media.downloadedAt < cutoffTime &&
                media.activeFrom < now
            }

            expiredMedia.forEach { media ->
                deleteMedia(media.id)
                Log.d("LocalMediaManager", "Cleaned up expired media: ${media.id}")
            }

            if (expiredMedia.isNotEmpty()) {
                Log.d("LocalMediaManager", "Cleaned up ${expiredMedia.size} expired media files")
            }

        } catch (e: Exception) {
            Log.e("LocalMediaManager", "Failed to cleanup expired media", e)
        }
    }

    /**
     * Get all media metadata from storage
     */
    fun getAllMediaMetadata(): List<LocalMediaMetadata> = synchronized(metadataLock) {
        return try {
            if (!metadataFile.exists()) {
                return emptyList()
            }

            val json = metadataFile.readText()
            if (json.isBlank()) {
                return emptyList()
            }

            val type = object : TypeToken<List<LocalMediaMetadata>>() {}.type
            // Gson skips Kotlin null checks, so non-null fields can still be null after parsing.
            // fromJson returns null for content it reads as empty.
            gson.fromJson(json, type) ?: emptyList()

        } catch (e: Exception) {
            // A read or parse failure gives an empty list. The next save then writes back only its
            // own entry.
            Log.e("LocalMediaManager", "Failed to read media metadata", e)
            emptyList()
        }
    }

    /**
     * Get storage statistics
     */
    fun getStorageInfo(): StorageInfo {
        // Only regular files at the top level of mediaDir are counted. The temp directory and its
        // partial downloads are excluded.
        val files = mediaDir.listFiles()?.filter { it.isFile } ?: emptyList()
        val totalSize = files.sumOf { it.length() }
        val totalFiles = files.size

        return StorageInfo(
            totalFiles = totalFiles,
            totalSizeBytes = totalSize,
            totalSizeMB = totalSize / (1024 * 1024),
            mediaDirectory = mediaDir.absolutePath
        )
    }

    data class StorageInfo(
        val totalFiles: Int,
        val totalSizeBytes: Long,
        val totalSizeMB: Long,
        val mediaDirectory: String
    )
}
