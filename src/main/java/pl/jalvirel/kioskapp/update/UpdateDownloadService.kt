/*
 * Downloads an update APK in a foreground service, checks its exact size and SHA-256 checksum, and
 * hands the verified file to UpdateManager. onCreate takes a partial wake lock, onStartCommand
 * validates the intent extras, shows the foreground notification and launches downloadApk on an IO
 * coroutine scope, and onDestroy cancels that job and releases the lock. downloadApk runs up to
 * three attempts of performDownload with a growing delay between them; a partly written temp file
 * left by a failed attempt lets the next attempt resume with an HTTP Range request. Progress and
 * results go to the notification, to UpdateManager callbacks and to the backend status endpoint,
 * and every finished path calls stopSelf.
 */
package pl.jalvirel.kioskapp.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import pl.jalvirel.kioskapp.DeviceInfoCollector
import pl.jalvirel.kioskapp.logging.AppLoggingManager
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.network.Result
import pl.jalvirel.kioskapp.network.UpdateStatusRequest
import pl.jalvirel.kioskapp.storage.TokenManager

/**
 * Foreground Service do pobierania aktualizacji APK w tle
 *
 * Kluczowe cechy:
 * - Foreground Service z notification
 * - WakeLock PARTIAL_WAKE_LOCK (CPU działa, ekran może być wyłączony)
 * - Retry logic z exponential backoff
 * - Resume downloads (Range HTTP header)
 * - Szczegółowy error handling i reporting
 */
class UpdateDownloadService : Service() {

    /**
     * Created in onCreate; performDownload asks it for the bearer token sent with the APK request.
     */
    private lateinit var tokenManager: TokenManager

    companion object {
        private const val TAG = "UpdateDownloadService"
        /**
         * Shared by startForeground and updateNotification, so every notify call replaces the
         * foreground notification instead of adding a new one.
         */
        private const val NOTIFICATION_ID = 2001
        private const val CHANNEL_ID = "update_download_channel"

        // Extras
        const val EXTRA_UPDATE_ID = "update_id"
        const val EXTRA_UPDATE_VERSION = "update_version"
        const val EXTRA_UPDATE_BUILD_NUMBER = "update_build_number"
        const val EXTRA_DOWNLOAD_URL = "download_url"
        /**
         * Exact byte count the finished file must have; if the extra is absent it defaults to 0.
         */
        const val EXTRA_FILE_SIZE = "file_size"
        /**
         * Hex SHA-256 of the APK, compared case-insensitively with calculateSha256's lower-case
         * output.
         */
        const val EXTRA_CHECKSUM_SHA256 = "checksum_sha256"
        const val EXTRA_IS_MANUAL = "is_manual"

        // Retry config
        private const val MAX_RETRIES = 3
        /**
         * Chunk size used both for reading the HTTP body and for hashing the file.
         */
        private const val BUFFER_SIZE = 8192
    }

    private lateinit var updateManager: UpdateManager
    private lateinit var loggingManager: AppLoggingManager
    private lateinit var wakeLock: PowerManager.WakeLock
    /**
     * The one running download; onStartCommand checks it before launching another, and onDestroy
     * cancels it.
     */
    private var downloadJob: Job? = null

    /**
     * IO dispatcher for the blocking network and file work; with SupervisorJob, a failed child
     * does not cancel the scope itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Runs once per service instance, before the first onStartCommand, so a single wake lock
     * covers all later start requests.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service created")

        loggingManager = AppLoggingManager.getInstance(applicationContext)
        updateManager = UpdateManager.getInstance(applicationContext)
        tokenManager = TokenManager(applicationContext)

        // Acquire WakeLock - zapobiega deep sleep podczas pobierania
        val powerManager = getSystemService(PowerManager::class.java)
        // 2 * 60 * 60 * 1000 = 7,200,000 ms, so the lock lets itself go after two hours even if
        // the service is still running.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$TAG:Download"
        ).apply {
            // 2 godziny timeout
            acquire(2 * 60 * 60 * 1000L)
        }

        Log.d(TAG, "WakeLock acquired (PARTIAL_WAKE_LOCK)")
        loggingManager.logEvent("UPDATE", "Download service created - WakeLock acquired")
    }

    /**
     * Each start must carry a valid update; the foreground notification is shown before the
     * duplicate check, so a repeated start still refreshes it with the new version.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand called")

        if (intent == null) {
            Log.e(TAG, "Intent is null, stopping service")
            stopSelf()
            return Service.START_NOT_STICKY
        }

        // Extract parameters
        val updateId = intent.getIntExtra(EXTRA_UPDATE_ID, -1)
        val version = intent.getStringExtra(EXTRA_UPDATE_VERSION)
        val downloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL)
        val fileSize = intent.getLongExtra(EXTRA_FILE_SIZE, 0L)
        val checksum = intent.getStringExtra(EXTRA_CHECKSUM_SHA256)
        val isManual = intent.getBooleanExtra(EXTRA_IS_MANUAL, false)

        // Update id, version, URL and checksum are required; file size is not checked here and
        // defaults to 0. An invalid intent stops the service before startForeground is ever
        // called.
        if (updateId == -1 || version == null || downloadUrl == null || checksum == null) {
            Log.e(TAG, "Invalid intent parameters")
            stopSelf()
            return Service.START_NOT_STICKY
        }

        // Start foreground notification
        startForeground(NOTIFICATION_ID, createNotification(version, 0, isManual))
        Log.d(TAG, "Started foreground service for update $updateId")

        // A running download is left to finish: a second one would write the same file.
        if (downloadJob?.isActive == true) {
            Log.d(TAG, "Download already running - ignoring start for update $updateId")
            return Service.START_NOT_STICKY
        }

        // Start download
        downloadJob = scope.launch {
            downloadApk(
                updateId = updateId,
                version = version,
                downloadUrl = downloadUrl,
                expectedSize = fileSize,
                expectedChecksum = checksum,
                isManual = isManual
            )
        }

        // Not sticky: if the system kills the process, the service is not restarted, and the
        // download is lost until the next start.
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The job is cancelled first and the wake lock released after that, so the CPU is not allowed
     * to sleep while the download is still being told to stop.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Service destroyed")

        // Cancel download job
        downloadJob?.cancel()

        // Release WakeLock
        if (wakeLock.isHeld) {
            // The isHeld check covers the case where the two-hour timeout has already let the lock
            // go.
            wakeLock.release()
            Log.d(TAG, "WakeLock released")
        }

        loggingManager.logEvent("UPDATE", "Download service destroyed")
    }

    /**
     * True only while downloadApk runs; its finally block resets it on every exit path, including
     * cancellation.
     */
    private var isDownloading = false

    /**
     * Główna logika pobierania APK
     */
    private suspend fun downloadApk(
        updateId: Int,
        version: String,
        downloadUrl: String,
        expectedSize: Long,
        expectedChecksum: String,
        isManual: Boolean
    ) {
        // Declared outside the try so the outer catch can log how many attempts were made; it
        // stays 0 if setup failed before the loop.
        var attempt = 0
        try {
            isDownloading = true
            // Integer division by 1,000,000, so 52,428,800 bytes logs as 52MB.
            Log.d(TAG, "Starting download: id=$updateId, version=$version, size=${expectedSize / 1_000_000}MB")
            loggingManager.logEvent("UPDATE", "Download started: $version (${expectedSize / 1_000_000}MB)")

            // Report to backend
            reportDownloadStarted(updateId)

            // Both names come from the update id, so files of different updates never collide.
            val updateDir = updateManager.getUpdateDirectory()
            val tempFile = File(updateDir, "update_${updateId}.apk.tmp")
            val finalFile = File(updateDir, "update_${updateId}.apk")

            // Clean up old files
            tempFile.delete()
            // Both files are cleared once per run so each run starts from zero; only later
            // attempts inside this run can resume from the temp file.
            finalFile.delete()

            // Retry loop
            while (attempt < MAX_RETRIES) {
                try {
                    Log.d(TAG, "Download attempt ${attempt + 1}/$MAX_RETRIES")

                    // Download with progress tracking
                    val success = performDownload(
                        updateId = updateId,
                        version = version,
                        downloadUrl = downloadUrl,
                        outputFile = tempFile,
                        expectedSize = expectedSize,
                        isManual = isManual
                    )

                    // False covers a missing token, an HTTP error, a missing body, cancellation
                    // inside the copy loop and a byte count that does not match; turning it into
                    // an exception sends it through the retry path.
                    if (!success) {
                        throw Exception("Download failed")
                    }

                    // Verify file size
                    val actualSize = tempFile.length()
                    // This duplicates performDownload's own count check against the file actually
                    // on disk, which includes bytes kept from an earlier attempt.
                    if (actualSize != expectedSize) {
                        Log.e(TAG, "File size mismatch: expected=$expectedSize, actual=$actualSize")
                        throw Exception("File size mismatch")
                    }

                    // Verify checksum
                    Log.d(TAG, "Verifying checksum...")
                    updateNotification(version, -1, "Weryfikacja pliku...", isManual)

                    // Hashes the whole temp file after the download, so resumed and fresh
                    // downloads are verified the same way.
                    val actualChecksum = calculateSha256(tempFile)
                    if (!actualChecksum.equals(expectedChecksum, ignoreCase = true)) {
                        Log.e(TAG, "Checksum mismatch: expected=$expectedChecksum, actual=$actualChecksum")
                        loggingManager.logError("UPDATE", "Checksum mismatch", null)

                        // A checksum mismatch is not retried: it is reported and the method
                        // returns at once, and the finally block still clears isDownloading.
                        reportDownloadFailed(
                            updateId = updateId,
                            errorCode = "CHECKSUM_MISMATCH",
                            errorMessage = "SHA256 checksum verification failed. Expected: $expectedChecksum, Got: $actualChecksum"
                        )

                        updateManager.onDownloadError(
                            updateId,
                            "CHECKSUM_MISMATCH",
                            "Weryfikacja checksumu nie powiodła się"
                        )

                        stopSelf()
                        return
                    }

                    // Success! Rename temp to final
                    if (tempFile.renameTo(finalFile)) {
                        Log.d(TAG, "Download completed and verified successfully")
                        loggingManager.logEvent("UPDATE", "Download completed: ${finalFile.absolutePath}")

                        // UpdateManager learns of the finished file before a manual install is
                        // requested, so the install works on a file it already knows.
                        updateManager.onDownloadComplete(updateId, finalFile)
                        // A manual update (hidden settings) installs at once, outside the window.
                        if (isManual) updateManager.installDownloadedApk()
                        stopSelf()
                        return
                    } else {
                        throw Exception("Failed to rename temp file")
                    }

                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    attempt++
                    Log.e(TAG, "Download attempt $attempt failed", e)

                    // The third failure rethrows the original exception, so the outer catch can
                    // still see whether it was a timeout or an unknown host.
                    if (attempt >= MAX_RETRIES) {
                        throw e
                    }

                    // Exponential backoff: 2s, 4s
                    val delayMs = (1 shl attempt) * 1000L
                    Log.d(TAG, "Retrying in ${delayMs}ms...")
                    delay(delayMs)
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // All retries failed
            Log.e(TAG, "Download failed after $attempt retries", e)
            loggingManager.logError("UPDATE", "Download failed: ${e.message}", e)

            // Order matters: type checks come first, then a text match on the message. Exceptions
            // thrown by this class itself, such as "File size mismatch", fall through to
            // DOWNLOAD_ERROR.
            val errorCode = when {
                e is SocketTimeoutException -> "DOWNLOAD_TIMEOUT"
                e is UnknownHostException -> "NO_NETWORK"
                e.message?.contains("storage", ignoreCase = true) == true -> "INSUFFICIENT_STORAGE"
                else -> "DOWNLOAD_ERROR"
            }

            // The backend is told first, then UpdateManager, then the service stops; a failed
            // report is only logged and does not block the local error path.
            reportDownloadFailed(
                updateId = updateId,
                errorCode = errorCode,
                errorMessage = e.message ?: "Unknown error"
            )

            updateManager.onDownloadError(
                updateId,
                errorCode,
                e.message ?: "Download failed"
            )

            stopSelf()
        } finally {
            // Always reset downloading flag
            isDownloading = false
        }
    }

    /**
     * Wykonanie pobierania z progress tracking
     */
    private suspend fun performDownload(
        updateId: Int,
        version: String,
        downloadUrl: String,
        outputFile: File,
        expectedSize: Long,
        isManual: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        // A new client for each attempt: 30 s to connect and 60 s of read silence before a
        // SocketTimeoutException, which the retry loop catches.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        // Resume support - check how much we already downloaded
        val alreadyDownloaded = if (outputFile.exists()) outputFile.length() else 0L
        // A file found here is the partial temp file from an earlier failed attempt of this run,
        // because downloadApk deleted it before the first attempt.
        Log.d(TAG, "Download: already=$alreadyDownloaded, total=$expectedSize")

        // Get device authentication tokens for download
        val deviceAccessToken = tokenManager.getValidAccessToken()
        // A missing token fails the attempt without any request, and the retry loop may try again
        // after its delay.
        if (deviceAccessToken == null) {
            Log.e(TAG, "No device token available for download")
            return@withContext false
        }

        // Use downloadUrl as-is
        Log.d(TAG, "Download URL: $downloadUrl")

        // Build request with Range header for resume and device authentication
        val requestBuilder = Request.Builder()
            .url(downloadUrl)
            .header("Authorization", "Bearer $deviceAccessToken")  // Device token for authentication
            .get()

        // Range is sent only for a partial file shorter than expected; a file that is already full
        // or too large is fetched again from the start and overwritten, because append stays off
        // without a 206.
        if (alreadyDownloaded > 0 && alreadyDownloaded < expectedSize) {
            requestBuilder.header("Range", "bytes=$alreadyDownloaded-")
            Log.d(TAG, "Resuming download from byte $alreadyDownloaded")
        }

        val request = requestBuilder.build()
        // A blocking call, run on the IO dispatcher; network exceptions leave this method and are
        // handled by downloadApk's retry loop.
        val response = client.newCall(request).execute()

        // Any non-2xx code closes the response and fails the attempt; 206 is the partial-content
        // answer to the Range request.
        if (!response.isSuccessful && response.code != HttpURLConnection.HTTP_PARTIAL) {
            Log.e(TAG, "HTTP error: ${response.code}")
            response.close()
            return@withContext false
        }

        // With no body the response is closed here, because the use block that would close the
        // stream is never reached.
        val inputStream = response.body?.byteStream() ?: run {
            Log.e(TAG, "Response body is null")
            response.close()
            return@withContext false
        }

        val buffer = ByteArray(BUFFER_SIZE)
        // Only a 206 answer continues the partial file; a 200 carries the whole file, which
        // replaces it. The count starts at the resumed offset, so progress and the final size
        // check cover the whole file. For example, with 40,000,000 of 100,000,000 bytes already
        // on disk, the first progress value is 40.
        val resumed = alreadyDownloaded > 0 && response.code == HttpURLConnection.HTTP_PARTIAL
        var totalBytesRead = if (resumed) alreadyDownloaded else 0L
        var bytesRead: Int
        // Starts at 0, so no update is sent until at least one full percent has been reached.
        var lastProgressUpdate = 0

        // The file is opened in append mode exactly when the server resumed the earlier bytes.
        inputStream.use { input ->
            FileOutputStream(outputFile, resumed).use { output ->
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    // Check if service is stopping
                    if (!isActive) {
                        // isActive is the withContext coroutine's state; after onDestroy cancels
                        // the job, the loop stops at the next chunk and both use blocks close
                        // their streams.
                        Log.d(TAG, "Download cancelled")
                        return@withContext false
                    }

                    output.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead

                    // Update progress every 1%
                    val progress = ((totalBytesRead.toDouble() / expectedSize.toDouble()) * 100).toInt()
                    // Integer percent by truncation, e.g. 12,345,678 of 100,000,000 bytes gives
                    // 12; the notification and UpdateManager are only called when the percent
                    // changes, so about a hundred times per download.
                    if (progress != lastProgressUpdate && progress % 1 == 0) {
                        lastProgressUpdate = progress

                        // Update notification
                        updateNotification(version, progress, null, isManual)

                        // Callback to UpdateManager
                        updateManager.onDownloadProgress(updateId, progress)
                    }
                }
            }
        }

        Log.d(TAG, "Download finished: $totalBytesRead bytes")
        // The attempt counts as a success only if the bytes counted, including any resumed offset,
        // equal the expected size exactly.
        return@withContext totalBytesRead == expectedSize
    }

    /**
     * Obliczenie SHA256 checksum pliku
     */
    private fun calculateSha256(file: File): String {
        // Reads the file in BUFFER_SIZE chunks, so large APKs are hashed without being loaded into
        // memory.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } > 0) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        // Each of the 32 digest bytes becomes two lower-case hex digits, giving a 64-character
        // string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Report do backendu - start pobierania
     */
    private suspend fun reportDownloadStarted(updateId: Int) {
        // Every failure, thrown or returned, is only logged, so a failed report never stops the
        // download itself.
        try {
            val tokenManager = TokenManager(applicationContext)
            val deviceInfoCollector = DeviceInfoCollector(applicationContext)
            val apiManager = ApiManager(applicationContext, tokenManager, deviceInfoCollector)

            // Collect device info
            val deviceInfo = deviceInfoCollector.collectDeviceInfo()
            val batteryLevel = deviceInfo.batteryLevel
            // Integer division by 1,048,576, so 2,147,483,648 free bytes are reported as 2048.
            val storageFreeMB = (deviceInfo.storageFreeBytes / (1024 * 1024)).toInt()
            val networkType = deviceInfo.connectionType

            val request = UpdateStatusRequest(
                updateId = updateId,
                status = "downloading",
                batteryLevel = batteryLevel,
                storageFree = storageFreeMB,
                connectionType = networkType
            )

            // Result is matched on its two cases; on failure only the exception message is logged.
            when (val result = apiManager.reportUpdateStatus(request)) {
                is Result.Success -> {
                    Log.d(TAG, "Download status reported: downloading")
                }
                is Result.Failure -> {
                    Log.e(TAG, "Failed to report download status: ${result.exception.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reporting download started", e)
        }
    }

    /**
     * Report do backendu - download failed
     */
    private suspend fun reportDownloadFailed(updateId: Int, errorCode: String, errorMessage: String) {
        // Sends status "failed" with the same error code that downloadApk also passes to
        // UpdateManager; report errors are logged and swallowed.
        try {
            val tokenManager = TokenManager(applicationContext)
            val deviceInfoCollector = DeviceInfoCollector(applicationContext)
            val apiManager = ApiManager(applicationContext, tokenManager, deviceInfoCollector)

            val request = UpdateStatusRequest(
                updateId = updateId,
                status = "failed",
                errorCode = errorCode,
                errorMessage = errorMessage
            )

            when (val result = apiManager.reportUpdateStatus(request)) {
                is Result.Success -> {
                    Log.d(TAG, "Download failure reported: $errorCode")
                }
                is Result.Failure -> {
                    Log.e(TAG, "Failed to report download failure: ${result.exception.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reporting download failure", e)
        }
    }

    /**
     * Tworzenie notification channel (Android 8.0+)
     */
    private fun createNotificationChannel() {
        // The channel name and description are the labels users see in the system notification
        // settings.
        val name = "Aktualizacje aplikacji"
        val descriptionText = "Powiadomienia o pobieraniu aktualizacji aplikacji"
        val importance = NotificationManager.IMPORTANCE_LOW // Bez dźwięku
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
            setShowBadge(false)
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        // Called for every notification; creating a channel again with the same id does not make a
        // duplicate channel.
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Tworzenie notification
     */
    private fun createNotification(version: String, progress: Int, isManual: Boolean): Notification {
        createNotificationChannel()

        // A negative progress means verification, 0 means starting, and anything else is shown as
        // a percent.
        val contentText = when {
            progress < 0 -> "Weryfikacja pliku..."
            progress == 0 -> "Rozpoczynanie pobierania..."
            else -> "Pobrano: $progress%"
        }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Aktualizacja aplikacji $version")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true) // Nie można dismissować
            .apply {
                // 0 to 100 draws a determinate bar, below 0 an indeterminate one, and 101 or more
                // draws no bar at all.
                if (progress >= 0 && progress < 101) {
                    setProgress(100, progress, false)
                } else if (progress < 0) {
                    setProgress(100, 0, true) // Indeterminate progress
                }

                // Automatic updates stay silent, while manual ones keep the channel's normal
                // behaviour.
                if (!isManual) {
                    setSilent(true) // Silent dla auto-update
                }
            }

        return builder.build()
    }

    /**
     * Aktualizacja notification
     */
    fun updateNotification(version: String, progress: Int, customText: String? = null, isManual: Boolean) {
        // The notification is built from scratch each time, and customText then replaces the
        // standard text in its extras.
        val notification = createNotification(version, progress, isManual)
        customText?.let {
            notification.extras.putString(Notification.EXTRA_TEXT, it)
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        // Reuses NOTIFICATION_ID, so the foreground notification is updated in place.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
}
