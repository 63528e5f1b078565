package pl.jalvirel.kioskapp.logging

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Writes application logs to timestamped files in the app's external files directory
 * and mirrors them to logcat.
 */
class AppLoggingManager private constructor(private val context: Context) {
    
    companion object {
        private const val LOG_TAG = "AppLoggingManager"
        private const val LOG_FILE_PREFIX = "kiosk_app_log_"
        private const val LOG_FILE_EXTENSION = ".txt"
        private const val MAX_LOG_FILES = 7 // Number of newest log files kept
        private const val FLUSH_INTERVAL_MS = 30000L // Flush every 30 seconds
        
        @Volatile
        private var instance: AppLoggingManager? = null
        
        fun getInstance(context: Context): AppLoggingManager {
            return instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds on to the
                // caller's context.
                instance ?: AppLoggingManager(context.applicationContext).also { 
                    instance = it 
                }
            }
        }
    }
    
    private var fileWriter: FileWriter? = null
    private var currentLogFile: File? = null
    /**
     * Locale.US keeps the digits ASCII so file names always match the prefix and suffix filter.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val logQueue = ConcurrentLinkedQueue<String>()
    private val logScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var isRunning = false
    
    init {
        // Start automatic logging immediately
        startLogging()
    }
    
    /**
     * Start application logging to file
     */
    fun startLogging() {
        // init already calls this, so repeat calls return early instead of launching a second
        // writer and rotation loop.
        if (isRunning) return
        isRunning = true
        
        Log.i(LOG_TAG, "\uD83D\uDCDD Starting 24h application logging to file")
        
        // Create logs directory in app's external files directory
        val logsDir = getLogsDirectory()
        if (!logsDir.exists()) {
            logsDir.mkdirs()
            Log.i(LOG_TAG, "Created logs directory: ${logsDir.absolutePath}")
        }
        
        setupCurrentLogFile()
        startLogWriter()
        startLogRotation()
        
        logEvent("SYSTEM", "App logging started - logs will be saved for 24h periods")
        logEvent("SYSTEM", "Logs directory: ${logsDir.absolutePath}")
        logEvent("SYSTEM", "Current log file: ${currentLogFile?.absolutePath}")
        logEvent("SYSTEM", "ADB extraction: adb pull ${currentLogFile?.absolutePath}")
    }
    
    /**
     * Stop application logging
     */
    fun stopLogging() {
        if (!isRunning) return
        
        Log.i(LOG_TAG, "Stopping application logging")
        logEvent("SYSTEM", "App logging stopped")
        isRunning = false
        
        // Cancelling the scope's children ends both background loops and leaves the scope usable
        // for a later startLogging. The queued entries are written before the writer is flushed
        // and closed.
        logScope.coroutineContext.cancelChildren()
        while (logQueue.isNotEmpty()) logQueue.poll()?.let { writeToFile(it) }
        closeCurrentFile()
    }
    
    /**
     * Log an event to both logcat and file
     */
    fun logEvent(category: String, message: String) {
        // Calls made while logging is stopped are discarded, both for the file and for logcat.
        if (!isRunning) return
        
        // SimpleDateFormat is not thread-safe, and logEvent is called from many threads.
        val timestamp = synchronized(timeFormat) { timeFormat.format(Date()) }
        val logEntry = "[$timestamp] [$category] $message"
        
        // Add to queue for batch writing
        logQueue.offer(logEntry)
        
        // Also log to logcat for immediate visibility
        Log.d("KioskApp_$category", message)
    }
    
    /**
     * Log an error event
     */
    fun logError(category: String, message: String, throwable: Throwable? = null) {
        // Only the throwable's message goes to the file. The stack trace goes to logcat only.
        val fullMessage = if (throwable != null) {
            "$message - Error: ${throwable.message}"
        } else {
            message
        }
        // The ERROR_ prefix gives error lines their own category in the file and the logcat tag.
        logEvent("ERROR_$category", fullMessage)
        
        // Also log to logcat as error
        if (throwable != null) {
            Log.e("KioskApp_$category", message, throwable)
        } else {
            Log.e("KioskApp_$category", message)
        }
    }
    
    /**
     * Log a debug event
     */
    fun logDebug(category: String, message: String) {
        logEvent("DEBUG_$category", message)
    }
    
    /**
     * Get current log file path for adb extraction
     */
    fun getCurrentLogFilePath(): String? = currentLogFile?.absolutePath
    
    /**
     * Get logs directory path
     */
    fun getLogsDirectory(): File = File(context.getExternalFilesDir(null), "logs")
    
    /**
     * Get all log files, newest first
     */
    fun getAllLogFiles(): List<File> {
        val logsDir = getLogsDirectory()
        // listFiles returns null when the directory is missing or unreadable, which yields an
        // empty list.
        return logsDir.listFiles { file ->
            file.name.startsWith(LOG_FILE_PREFIX) && file.name.endsWith(LOG_FILE_EXTENSION)
        }?.sortedByDescending { it.lastModified() } ?: emptyList()
    }
    
    /**
     * Setup current log file
     */
    @Synchronized
    private fun setupCurrentLogFile() {
        val logsDir = getLogsDirectory()
        val timestamp = dateFormat.format(Date())
        val fileName = "$LOG_FILE_PREFIX$timestamp$LOG_FILE_EXTENSION"
        currentLogFile = File(logsDir, fileName)
        
        try {
            // The previous writer is flushed and closed before the new one opens, so lines already
            // buffered land in the old file.
            closeCurrentFile()
            // Append mode means that if a second file is set up within the same second, it reuses
            // the same name and keeps the earlier lines.
            fileWriter = FileWriter(currentLogFile, true) // append mode
            Log.i(LOG_TAG, "Setup log file: ${currentLogFile?.absolutePath}")
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Failed to setup log file", e)
        }
    }
    
    /**
     * Close current file writer
     */
    @Synchronized
    private fun closeCurrentFile() {
        try {
            fileWriter?.flush()
            fileWriter?.close()
            fileWriter = null
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Error closing log file", e)
        }
    }
    
    /**
     * Start background log writer
     */
    private fun startLogWriter() {
        logScope.launch {
            while (isRunning) {
                try {
                    // Flush queue to file
                    while (logQueue.isNotEmpty()) {
                        val logEntry = logQueue.poll()
                        if (logEntry != null) {
                            writeToFile(logEntry)
                        }
                    }
                    
                    // Flush file buffer
                    fileWriter?.flush()
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "Error in log writer", e)
                }
                
                // Wait before next flush
                delay(FLUSH_INTERVAL_MS)
            }
        }
    }
    
    /**
     * Start periodic log file rotation check
     */
    private fun startLogRotation() {
        logScope.launch {
            while (isRunning) {
                try {
                    // Wait for 1 hour
                    delay(60 * 60 * 1000L) // 1 hour in milliseconds
                    
                    val now = Date()
                    val expectedFileName = "$LOG_FILE_PREFIX${dateFormat.format(now)}$LOG_FILE_EXTENSION"
                    
                    // The file name carries seconds, so it almost never matches an hour later, and
                    // in practice each hourly check opens a new file.
                    if (currentLogFile?.name != expectedFileName) {
                        Log.i(LOG_TAG, "Rotating log file to: $expectedFileName")
                        logEvent("SYSTEM", "Rotating to new log file: $expectedFileName")
                        
                        setupCurrentLogFile()
                        cleanupOldLogs()
                        
                        logEvent("SYSTEM", "Log rotation completed")
                    }
                    
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "Error in log rotation", e)
                }
            }
        }
    }
    
    /**
     * Write log entry to file
     */
    @Synchronized
    private fun writeToFile(logEntry: String) {
        try {
            fileWriter?.let { writer ->
                writer.append(logEntry).append('\n')
            }
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Failed to write log entry", e)
            // Try to recreate file writer
            try {
                // On a write failure a fresh file is opened and this entry is retried once. If
                // that also fails, the entry is only in logcat.
                setupCurrentLogFile()
                fileWriter?.let { writer ->
                    writer.append(logEntry).append('\n')
                }
            } catch (e2: IOException) {
                Log.e(LOG_TAG, "Failed to recreate log file writer", e2)
            }
        }
    }
    
    /**
     * Clean up old log files
     */
    private fun cleanupOldLogs() {
        try {
            val logFiles = getAllLogFiles()
            // getAllLogFiles sorts newest first by lastModified, so dropping the first 7 deletes
            // everything older. With 9 files, the 2 oldest are removed.
            if (logFiles.size > MAX_LOG_FILES) {
                val filesToDelete = logFiles.drop(MAX_LOG_FILES)
                
                filesToDelete.forEach { file ->
                    if (file.delete()) {
                        Log.i(LOG_TAG, "Deleted old log file: ${file.name}")
                    } else {
                        Log.w(LOG_TAG, "Failed to delete old log file: ${file.name}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error cleaning up old logs", e)
        }
    }
    
    /**
     * Get logging statistics
     */
    fun getLogStats(): String {
        val logsDir = getLogsDirectory()
        val logFiles = getAllLogFiles()
        val totalSize = logFiles.sumOf { it.length() }
        // Integer division truncates, so 1.5 MB in total is reported as 1MB.
        val totalSizeMB = totalSize / (1024 * 1024)
        
        return "Log files: ${logFiles.size}, Total size: ${totalSizeMB}MB, Directory: ${logsDir.absolutePath}"
    }
    
    /**
     * Get ADB extraction command
     */
    fun getAdbExtractionCommand(): String {
        return "adb pull ${currentLogFile?.absolutePath} ."
    }
}
