/*
 * Holds one process-wide download state as an immutable DownloadStatus inside a StateFlow, so UI
 * collectors see each replacement. Callers move it through setConnecting, setCheckingContent and
 * startDownload, then call updateFileProgress and completeFile per file, and finally
 * completeAllDownloads. setError can interrupt any phase, and reset restores the defaults. The
 * flags each setter leaves decide which computed message the UI shows.
 */
package pl.jalvirel.kioskapp.media

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manager statusu pobierania plików
 * Przekazuje informacje o postępie pobierania do UI
 */
class DownloadStatusManager private constructor() {
    
    companion object {
        @Volatile
        private var INSTANCE: DownloadStatusManager? = null
        
        fun getInstance(): DownloadStatusManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DownloadStatusManager().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * Stan pobierania plików
     */
    data class DownloadStatus(
        val isDownloading: Boolean = false,
        val totalFiles: Int = 0,
        val completedFiles: Int = 0,
        val currentFileName: String = "",
        val currentProgress: Int = 0,
        val estimatedTimeMinutes: Int = 0,
        val errorMessage: String? = null,
        val hasError: Boolean = false,
        val isConnecting: Boolean = false,
        val isCheckingContent: Boolean = false
    ) {
        /**
         * Integer percent: each finished file adds 100/totalFiles, and while downloading the
         * current file adds its percent divided by totalFiles. Example: with 4 files, 1 done and
         * the current one at 60, the result is 25 + 15 = 40. It is clamped to 0..100, and it is 0
         * when there are no files.
         */
        val overallProgress: Int
            get() = if (totalFiles > 0) {
                ((completedFiles * 100 / totalFiles) + 
                 (if (isDownloading) currentProgress / totalFiles else 0)).coerceIn(0, 100)
            } else 0
            
        /**
         * Branch order sets priority: an error hides the connecting and checking flags. The ready
         * text needs completedFiles to equal totalFiles, and only completeFile increments
         * completedFiles.
         */
        val statusMessage: String
            get() = when {
                hasError -> "Wystąpił problem - sprawdź połączenie"
                isConnecting -> "Łączenie z serwerem..."
                isCheckingContent -> "Sprawdzanie dostępnych treści..."
                isDownloading && totalFiles > 0 -> "Przygotowywanie treści..."
                completedFiles == totalFiles && totalFiles > 0 -> "Gotowe do użycia!"
                else -> "Sprawdzanie treści..."
            }
            
        val detailMessage: String
            get() = when {
                // An error without a message falls through to the later branches.
                hasError && errorMessage != null -> errorMessage
                isDownloading && totalFiles > 0 -> {
                    val fileInfo = "Pobieranie: $completedFiles z $totalFiles plików (${overallProgress}%)"
                    if (estimatedTimeMinutes > 0) {
                        "$fileInfo • Pozostało: ~${estimatedTimeMinutes}min"
                    } else fileInfo
                }
                completedFiles == totalFiles && totalFiles > 0 -> 
                    "Wszystkie pliki pobrane pomyślnie"
                else -> ""
            }
    }
    
    private val _downloadStatus = MutableStateFlow(DownloadStatus())
    val downloadStatus: StateFlow<DownloadStatus> = _downloadStatus.asStateFlow()
    
    /**
     * Builds the next value from the current one, and copy keeps every field the caller doesn't
     * name.
     */
    fun updateStatus(update: (DownloadStatus) -> DownloadStatus) {
        val status = update(_downloadStatus.value)
        _downloadStatus.value = status
        Log.d("DownloadStatusManager", "Status updated: ${status.statusMessage} - ${status.detailMessage}")
    }
    
    fun setConnecting() {
        updateStatus { it.copy(
            isConnecting = true, 
            hasError = false,
            errorMessage = null
        ) }
    }
    
    fun setCheckingContent() {
        updateStatus { it.copy(
            isConnecting = false,
            isCheckingContent = true,
            hasError = false,
            errorMessage = null
        ) }
    }
    
    /**
     * Zeroes the counters and clears the phase and error flags, so a new batch starts at 0
     * percent.
     */
    fun startDownload(totalFiles: Int) {
        updateStatus { it.copy(
            isDownloading = true,
            isConnecting = false,
            isCheckingContent = false,
            totalFiles = totalFiles,
            completedFiles = 0,
            currentProgress = 0,
            hasError = false,
            errorMessage = null
        ) }
    }
    
    fun updateFileProgress(fileName: String, progress: Int, estimatedMinutes: Int = 0) {
        updateStatus { it.copy(
            currentFileName = fileName,
            currentProgress = progress,
            estimatedTimeMinutes = estimatedMinutes
        ) }
    }
    
    /**
     * Resets the per-file percent so that overallProgress doesn't count the finished file twice.
     */
    fun completeFile() {
        updateStatus { it.copy(
            completedFiles = it.completedFiles + 1,
            currentProgress = 0,
            currentFileName = ""
        ) }
    }
    
    /**
     * Leaves completedFiles unchanged. With isDownloading false, the value 100 no longer enters
     * overallProgress.
     */
    fun completeAllDownloads() {
        updateStatus { it.copy(
            isDownloading = false,
            currentFileName = "",
            currentProgress = 100,
            estimatedTimeMinutes = 0
        ) }
    }
    
    fun setError(message: String) {
        updateStatus { it.copy(
            isDownloading = false,
            isConnecting = false,
            isCheckingContent = false,
            hasError = true,
            errorMessage = message
        ) }
    }
    
    fun clearError() {
        updateStatus { it.copy(
            hasError = false,
            errorMessage = null
        ) }
    }
    
    /**
     * Assigns the value directly, so unlike the other setters it writes no log entry.
     */
    fun reset() {
        _downloadStatus.value = DownloadStatus()
    }
}
