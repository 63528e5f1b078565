package pl.jalvirel.kioskapp.update

import android.content.Context
import android.content.Intent
import android.os.StatFs
import android.util.Log
import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pl.jalvirel.kioskapp.DeviceInfoCollector
import pl.jalvirel.kioskapp.logging.AppLoggingManager
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.network.AppUpdateDetails
import pl.jalvirel.kioskapp.network.Result
import pl.jalvirel.kioskapp.storage.SettingsManager
import pl.jalvirel.kioskapp.storage.TokenManager

/**
 * UpdateManager - Centralny zarządca aktualizacji aplikacji kiosk.
 *
 * Odpowiedzialności:
 * - Sprawdzanie i pobieranie aktualizacji z backendu
 * - Weryfikacja warunków (WiFi, battery, storage)
 * - Okna instalacji (po zakończeniu harmonogramu jasności)
 * - Przechowywanie metadanych pobranego APK
 */
class UpdateManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "UpdateManager"
        private const val UPDATE_DIR = "updates"
        @Volatile
        private var instance: UpdateManager? = null

        fun getInstance(context: Context): UpdateManager {
            // This is double-checked locking, which relies on @Volatile on instance. The
            // application context is kept so that no Activity is held by the singleton.
            return instance ?: synchronized(this) {
                instance ?: UpdateManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Because of SupervisorJob, one failed coroutine does not cancel the others launched here. IO
     * suits the network and disk work done in them.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val loggingManager = AppLoggingManager.getInstance(context)
    private val settingsManager = SettingsManager(context)

    // Update State
    private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val updateState: StateFlow<UpdateState> = _updateState.asStateFlow()

    // Current update info
    private var currentUpdate: AppUpdateDetails? = null

    // SharedPreferences for update metadata persistence
    private val metadataPrefs = context.getSharedPreferences("update_metadata", Context.MODE_PRIVATE)

    /**
     * The init steps run in this order. The pending check only logs. The downloaded-APK check
     * launches on the IO scope and returns at once. Cleanup runs synchronously, so it may delete
     * files before the recovery coroutine reads the metadata. If the recorded file is gone by
     * then, that read clears the metadata.
     */
    init {
        Log.d(TAG, "UpdateManager initialized")
        loggingManager.logEvent("UPDATE", "UpdateManager initialized")

        // Check for pending updates
        checkForPendingUpdates()

        // Check for already downloaded APK (recovery after crash/reboot)
        checkForDownloadedApk()

        // Cleanup old APK files
        cleanupOldApks()
    }

    /**
     * Check if there's already a downloaded APK ready for installation
     * This handles the case where APK was downloaded but installation didn't complete
     * (e.g., crash, reboot, installation window expired)
     */
    private fun checkForDownloadedApk() {
        scope.launch {
            try {
                val metadata = getDownloadedApkMetadata()
                if (metadata == null) {
                    return@launch // No downloaded APK
                }

                // Check if this APK was already installed
                val currentBuild = getCurrentBuildNumber()
                // A stored build at or below the installed one means the APK was installed or is
                // stale. The record is cleared before cleanup so that no later read points at a
                // deleted file.
                if (metadata.buildNumber <= currentBuild) {
                    Log.d(TAG, "Downloaded APK already installed - clearing metadata")
                    clearDownloadedApkMetadata()
                    cleanupOldApks() // Clean up the old file
                    return@launch
                }

                // Found downloaded APK not yet installed
                Log.d(TAG, "📦 Found downloaded APK: ${metadata.version} (build ${metadata.buildNumber})")

                // Fetch update details from backend to restore proper UI state
                val tokenManager = TokenManager(context)
                val deviceInfoCollector = DeviceInfoCollector(context)
                val apiManager = ApiManager(context, tokenManager, deviceInfoCollector)

                // Each check builds its own ApiManager with a fresh TokenManager and
                // DeviceInfoCollector.
                when (val result = apiManager.checkForUpdate(currentBuild)) {
                    is Result.Success -> {
                        val response = result.data
                        val update = response.update

                        // The Downloaded state is restored only if the backend still offers
                        // exactly the stored build. Otherwise the state stays as it was, and the
                        // metadata and file are kept.
                        if (update != null && update.buildNumber == metadata.buildNumber) {
                            // Restore state with proper update details
                            currentUpdate = update
                            val apkFile = File(metadata.filePath)
                            _updateState.value = UpdateState.Downloaded(update, apkFile)
                            Log.d(TAG, "✅ Restored Downloaded state for APK")
                        }
                    }
                    is Result.Failure -> {
                        Log.w(TAG, "Failed to fetch update details on startup")
                        // If we can't fetch details, keep the current state
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error checking for downloaded APK", e)
            }
        }
    }

    /**
     * Check for available updates from backend
     */
    fun checkForUpdate(updateId: Int, version: String, buildNumber: Int) {
        scope.launch {
            try {
                Log.d(TAG, "Checking update: id=$updateId, version=$version, build=$buildNumber")
                loggingManager.logEvent("UPDATE", "Checking update: v$version (build $buildNumber)")

                // Skip if the update build is not newer than the installed one
                val currentBuild = getCurrentBuildNumber()
                // When the build is not newer, this returns without touching updateState.
                if (buildNumber <= currentBuild) {
                    Log.d(TAG, "Update build $buildNumber <= current $currentBuild - skipping")
                    return@launch
                }

                // Check if APK already downloaded from previous session
                val storedMetadata = getDownloadedApkMetadata()
                // The stored APK is matched by build number alone. When it matches, no new
                // download is started, even if the backend lookup fails.
                if (storedMetadata != null && storedMetadata.buildNumber == buildNumber) {
                    Log.d(TAG, "✅ APK already downloaded: ${storedMetadata.version} (build ${storedMetadata.buildNumber})")

                    val apkFile = File(storedMetadata.filePath)

                    // Fetch proper update details from API
                    val tokenManager = TokenManager(context)
                    val deviceInfoCollector = DeviceInfoCollector(context)
                    val apiManager = ApiManager(context, tokenManager, deviceInfoCollector)

                    when (val result = apiManager.checkForUpdate(currentBuild)) {
                        is Result.Success -> {
                            val response = result.data
                            val fullUpdate = response.update

                            // The backend's update is paired with the stored file only when it is
                            // the same build, as on the startup recovery path.
                            if (fullUpdate != null && fullUpdate.buildNumber == storedMetadata.buildNumber) {
                                // Use full update details from backend
                                currentUpdate = fullUpdate
                                _updateState.value = UpdateState.Downloaded(fullUpdate, apkFile)
                                Log.d(TAG, "State set to Downloaded - ready to install")
                            }
                        }
                        is Result.Failure -> {
                            Log.w(TAG, "Failed to fetch update details, using cached data")
                        }
                    }

                    return@launch
                }

                // Check for update from backend
                val tokenManager = TokenManager(context)
                val deviceInfoCollector = DeviceInfoCollector(context)
                val apiManager = ApiManager(context, tokenManager, deviceInfoCollector)

                when (val result = apiManager.checkForUpdate(currentBuild)) {
                    is Result.Success -> {
                        val response = result.data

                        // A paused or empty response only logs, and updateState keeps its previous
                        // value.
                        if (response.updateAvailable && response.update != null) {
                            currentUpdate = response.update

                            Log.d(TAG, "Update available: ${response.update.version} (${response.update.buildNumber})")
                            Log.d(TAG, "Package: ${response.update.packageName}, Size: ${response.update.fileSize / 1000000}MB")
                            loggingManager.logEvent("UPDATE", "Update available: ${response.update.version} (${response.update.fileSize / 1000000}MB)")

                            // Check if we can start downloading
                            if (canStartDownload(response.update)) {
                                Log.d(TAG, "Conditions met for download - starting immediately")
                                startDownload(response.update, isManual = false)
                            } else {
                                Log.d(TAG, "Conditions not met - postponing download")
                                _updateState.value = UpdateState.Waiting(
                                    response.update,
                                    "Oczekiwanie na optymalne warunki"
                                )
                            }
                        } else {
                            Log.d(TAG, "No update available or paused: ${response.paused ?: false}")
                        }
                    }
                    is Result.Failure -> {
                        Log.e(TAG, "Failed to check update: ${result.exception.message}")
                        loggingManager.logError("UPDATE", "Check update failed", result.exception)
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error checking update", e)
                loggingManager.logError("UPDATE", "Error checking update", e)
            }
        }
    }

    /**
     * Check if download can start NOW
     * Non-disruptive check: WiFi + Storage only (no battery check for download)
     */
    private fun canStartDownload(update: AppUpdateDetails): Boolean {
        try {
            // 1. Check package name matches
            if (update.packageName != context.packageName) {
                Log.w(TAG, "Package name mismatch: ${update.packageName} != ${context.packageName}")
                return false
            }

            // 2. Check version is higher
            val currentBuild = getCurrentBuildNumber()
            if (update.buildNumber <= currentBuild) {
                Log.w(TAG, "Build number not higher: ${update.buildNumber} <= $currentBuild")
                return false
            }

            // 3. Check free storage space (require 1.2x file size for safety)
            val requiredSpace = (update.fileSize * 1.2).toLong()
            // getFreeStorageSpace returns 0 on error, so this check then fails and no download
            // starts.
            val availableSpace = getFreeStorageSpace()

            if (availableSpace < requiredSpace) {
                Log.w(TAG, "Insufficient storage: ${availableSpace / 1000000}MB < ${requiredSpace / 1000000}MB")
                return false
            }

            // 4. Check WiFi connection (critical for download stability)
            val deviceInfoCollector = DeviceInfoCollector(context)
            val deviceInfo = deviceInfoCollector.collectDeviceInfo()

            // The connection type must be exactly the string "WiFi". Any other value, including
            // null, blocks the download.
            if (deviceInfo.connectionType != "WiFi") {
                Log.w(TAG, "Not on WiFi: ${deviceInfo.connectionType}")
                return false
            }

            // ⚠️ NO BATTERY CHECK for download - battery is only checked in canStartUpdate()

            Log.d(TAG, "All conditions met for download")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Error checking download conditions", e)
            return false
        }
    }

    /**
     * Force check for updates NOW - bypasses all conditions
     */
    fun forceCheckUpdate() {
        scope.launch {
            try {
                Log.d(TAG, "Force check for updates requested")
                loggingManager.logEvent("UPDATE", "Manual update check triggered")

                val currentBuild = getCurrentBuildNumber()
                val tokenManager = TokenManager(context)
                val deviceInfoCollector = DeviceInfoCollector(context)
                val apiManager = ApiManager(context, tokenManager, deviceInfoCollector)

                // Set checking state
                _updateState.value = UpdateState.CheckingForUpdate

                when (val result = apiManager.checkForUpdate(currentBuild)) {
                    is Result.Success -> {
                        val response = result.data
                        if (response.updateAvailable && response.update != null) {
                            currentUpdate = response.update
                            Log.d(TAG, "Update found: ${response.update.version}")
                            _updateState.value = UpdateState.UpdateAvailable(response.update)
                        } else {
                            Log.d(TAG, "No update available")
                            _updateState.value = UpdateState.NoUpdateAvailable
                        }
                    }
                    is Result.Failure -> {
                        Log.e(TAG, "Check update failed: ${result.exception.message}")
                        _updateState.value = UpdateState.Error(
                            "Błąd sprawdzania aktualizacji: ${result.exception.message}"
                        )
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error in force check update", e)
                _updateState.value = UpdateState.Error("Błąd: ${e.message}")
            }
        }
    }

    /**
     * Start manual update installation NOW
     * Bypasses time window checks
     * Auto-detects if APK already downloaded
     */
    fun startManualUpdate() {
        scope.launch {
            try {
                val update = currentUpdate
                if (update == null) {
                    Log.e(TAG, "No update available to start")
                    _updateState.value = UpdateState.Error("Brak dostępnej aktualizacji")
                    return@launch
                }

                Log.d(TAG, "Manual update started: ${update.version}")
                loggingManager.logEvent("UPDATE", "Manual update started: v${update.version}")

                // Check if already downloaded
                val metadata = getDownloadedApkMetadata()
                val isAlreadyDownloaded = metadata != null &&
                    metadata.buildNumber == update.buildNumber &&
                    File(metadata.filePath).exists()

                if (isAlreadyDownloaded) {
                    // APK already downloaded - start installation directly
                    Log.d(TAG, "APK already downloaded - installing directly")
                    // isAlreadyDownloaded can only be true after the && chain has seen a non-null
                    // metadata.
                    val apkFile = File(metadata!!.filePath)
                    startInstallation(update, apkFile)
                } else {
                    // APK not downloaded - start download in manual mode
                    startDownload(update, isManual = true)
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error starting manual update", e)
                loggingManager.logError("UPDATE", "Manual update start failed", e)
                _updateState.value = UpdateState.Error("Błąd: ${e.message}")
            }
        }
    }

    /**
     * Install already downloaded APK
     */
    fun installDownloadedApk() {
        scope.launch {
            try {
                val update = currentUpdate
                if (update == null) {
                    Log.e(TAG, "No update available to install")
                    _updateState.value = UpdateState.Error("Brak aktualizacji do instalacji")
                    return@launch
                }

                // Check if APK is downloaded
                val metadata = getDownloadedApkMetadata()
                // Only the build number ties the stored APK to currentUpdate; update ids are not
                // compared.
                if (metadata == null || metadata.buildNumber != update.buildNumber) {
                    Log.e(TAG, "APK not downloaded or version mismatch")
                    _updateState.value = UpdateState.Error("APK nie jest pobrane")
                    return@launch
                }

                // Verify file still exists
                val apkFile = File(metadata.filePath)
                if (!apkFile.exists()) {
                    Log.e(TAG, "APK file not found: ${metadata.filePath}")
                    // The record is cleared so that later calls stop pointing at the missing file.
                    clearDownloadedApkMetadata()
                    _updateState.value = UpdateState.Error("Plik APK nie został znaleziony")
                    return@launch
                }

                Log.d(TAG, "Installing downloaded APK: ${update.version}")
                loggingManager.logEvent("UPDATE", "Installing downloaded APK: v${update.version}")

                // Start installation
                startInstallation(update, apkFile)

            } catch (e: Exception) {
                Log.e(TAG, "Error installing downloaded APK", e)
                loggingManager.logError("UPDATE", "Install failed", e)
                _updateState.value = UpdateState.Error("Błąd instalacji: ${e.message}")
            }
        }
    }

    /**
     * Check if update can be downloaded/installed NOW
     */
    private fun canStartUpdate(update: AppUpdateDetails): Boolean {
        try {
            // 1. Check package name matches
            if (update.packageName != context.packageName) {
                Log.w(TAG, "Package name mismatch: ${update.packageName} != ${context.packageName}")
                return false
            }

            // 2. Check version is higher
            val currentBuild = getCurrentBuildNumber()
            if (update.buildNumber <= currentBuild) {
                Log.w(TAG, "Build number not higher: ${update.buildNumber} <= $currentBuild")
                return false
            }

            // 3. Check free storage space (require 1.2x file size for safety)
            val requiredSpace = (update.fileSize * 1.2).toLong()
            val availableSpace = getFreeStorageSpace()

            if (availableSpace < requiredSpace) {
                Log.w(TAG, "Insufficient storage: ${availableSpace / 1000000}MB < ${requiredSpace / 1000000}MB")
                return false
            }

            // 4. Check WiFi connection
            val deviceInfoCollector = DeviceInfoCollector(context)
            val deviceInfo = deviceInfoCollector.collectDeviceInfo()

            if (deviceInfo.connectionType != "WiFi") {
                Log.w(TAG, "Not on WiFi: ${deviceInfo.connectionType}")
                return false
            }

            // 5. Check battery level (either high battery OR charging)
            if (deviceInfo.batteryLevel < 20 && !deviceInfo.batteryCharging) {
                Log.w(TAG, "Low battery: ${deviceInfo.batteryLevel}% and not charging")
                return false
            }

            Log.d(TAG, "All conditions met for update")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Error checking update conditions", e)
            return false
        }
    }

    /**
     * Check if current time is within installation window
     * Uses brightness schedule end time + 1 hour as installation window
     */
    private fun isWithinInstallationWindow(): Boolean {
        try {
            val scheduleEnd = settingsManager.getBrightnessScheduleEnd() // e.g., "22:00"

            // Parse end time (handle both "HH:mm" and "HH:mm:ss" formats)
            val endTimeStr = scheduleEnd.take(5) // Take only HH:mm part
            val formatter = DateTimeFormatter.ofPattern("HH:mm")
            val startTime = LocalTime.parse(endTimeStr, formatter)
            // The window opens at the brightness schedule end and lasts 60 minutes.
            val finishDeadline = startTime.plusMinutes(60) // End time + 1 hour

            val currentTime = LocalTime.now()

            // Check if we're between start time and finish deadline
            // Example: start at 22:00, deadline at 23:00
            val crossesMidnight = finishDeadline.isBefore(startTime)
            // Both bounds are exclusive: at exactly the start time or exactly the deadline this
            // gives false. For a 23:30 start the deadline wraps to 00:30, so the OR form accepts
            // 23:45 and 00:10 and rejects 12:00.
            val inWindow = if (crossesMidnight) {
                // Window crosses midnight: e.g., 23:30 -> 00:30
                currentTime.isAfter(startTime) || currentTime.isBefore(finishDeadline)
            } else {
                // Window within same day: e.g., 09:00 -> 10:00
                currentTime.isAfter(startTime) && currentTime.isBefore(finishDeadline)
            }

            Log.d(TAG, "Installation window check: current=$currentTime, end=$startTime, deadline=$finishDeadline, crossesMidnight=$crossesMidnight, result=$inWindow")

            return inWindow

        } catch (e: Exception) {
            Log.e(TAG, "Error checking installation window", e)
            // Default to allowing update if we can't determine time
            return true
        }
    }

    /**
     * Schedule update for maintenance window with time estimation
     */
    private fun scheduleUpdate(update: AppUpdateDetails) {
        try {
            // Check if we're currently in the installation window
            val inWindow = isWithinInstallationWindow()

            if (!inWindow) {
                // Not in window - wait for it
                Log.d(TAG, "Not in installation window - will retry later")
                _updateState.value = UpdateState.Waiting(update, "Oczekiwanie na okno instalacji")
                return
            }

            // In window - check if we have enough time before deadline
            val estimatedMinutes = estimateInstallationTime(update.fileSize)
            val currentTime = LocalTime.now()

            // Calculate deadline (start + 1h)
            val scheduleEnd = settingsManager.getBrightnessScheduleEnd()
            val endTimeStr = scheduleEnd.take(5)
            val formatter = DateTimeFormatter.ofPattern("HH:mm")
            val startTime = LocalTime.parse(endTimeStr, formatter)
            val deadline = startTime.plusMinutes(60)

            // Calculate estimated finish time
            val estimatedFinish = currentTime.plusMinutes(estimatedMinutes.toLong())

            // Both times are time-of-day values with no date, and plusMinutes wraps past midnight.
            // The comparison is therefore made purely on clock position. For example, 23:40 plus 7
            // minutes is 23:47, and 23:47 isAfter 00:30 is true.
            if (estimatedFinish.isAfter(deadline)) {
                // Not enough time - wait for next window
                Log.w(TAG, "Not enough time: finish at $estimatedFinish, deadline $deadline")
                _updateState.value = UpdateState.Waiting(update, "Zbyt późno - instalacja jutro")
                return
            }

            // We have enough time - proceed with download
            Log.d(TAG, "Estimated finish: $estimatedFinish, deadline: $deadline - OK to proceed")
            startDownload(update, isManual = false)

        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling update", e)
            loggingManager.logError("UPDATE", "Error scheduling update", e)
        }
    }

    /**
     * Start downloading update
     */
    internal fun startDownload(update: AppUpdateDetails, isManual: Boolean) {
        try {
            Log.d(TAG, "Starting download for update ${update.id}")
            loggingManager.logEvent("UPDATE", "Download started: ${update.version} (${update.fileSize / 1000000}MB)")

            // Downloading is published before the service starts. If startForegroundService
            // throws, the catch replaces it with Error.
            _updateState.value = UpdateState.Downloading(update, 0)

            // Start UpdateDownloadService
            val intent = Intent(context, UpdateDownloadService::class.java).apply {
                putExtra("update_id", update.id)
                putExtra("update_version", update.version)
                putExtra("update_build_number", update.buildNumber)
                // Extras are plain string keys, and the receiving service has to read these same
                // names.
                putExtra("download_url", update.downloadUrl)
                putExtra("file_size", update.fileSize)
                putExtra("checksum_sha256", update.checksumSha256)
                putExtra("is_manual", isManual)
            }
            // On Android 8 and later, a service started this way must call startForeground shortly
            // after starting or the system stops it.
            context.startForegroundService(intent)

        } catch (e: Exception) {
            Log.e(TAG, "Error starting download", e)
            loggingManager.logError("UPDATE", "Download start failed", e)
            _updateState.value = UpdateState.Error("Błąd pobierania: ${e.message}")
        }
    }

    /**
     * Update download progress
     */
    fun onDownloadProgress(updateId: Int, progress: Int) {
        // Callbacks for any id other than currentUpdate's are dropped. After cancelUpdate sets it
        // to null, every callback is ignored.
        currentUpdate?.let { update ->
            if (update.id == updateId) {
                _updateState.value = UpdateState.Downloading(update, progress)

                // A milestone is logged only when exactly 25, 50, 75 or 100 arrives. Reports that
                // skip those values log nothing.
                if (progress % 25 == 0 && progress > 0) {
                    Log.d(TAG, "Download progress: $progress%")
                    loggingManager.logEvent("UPDATE", "Download progress: $progress%")
                }
            }
        }
    }

    /**
     * Download completed - ready to install
     */
    fun onDownloadComplete(updateId: Int, apkFile: File) {
        currentUpdate?.let { update ->
            if (update.id == updateId) {
                Log.d(TAG, "Download completed: ${apkFile.absolutePath}")
                loggingManager.logEvent("UPDATE", "Download completed: ${apkFile.length() / 1000000}MB")

                // Save APK metadata for recovery after crash/reboot
                val metadata = DownloadedApkMetadata(
                    updateId = update.id,
                    version = update.version,
                    buildNumber = update.buildNumber,
                    filePath = apkFile.absolutePath,
                    fileSize = update.fileSize,
                    checksumSha256 = update.checksumSha256,
                    downloadedAt = System.currentTimeMillis()
                )
                // The record is written before Downloaded is published, so a crash after the UI
                // change still leaves a recoverable record.
                saveDownloadedApkMetadata(metadata)

                // Just mark as downloaded - installation is not started automatically here
                _updateState.value = UpdateState.Downloaded(update, apkFile)

                Log.d(TAG, "✅ APK downloaded and ready - waiting for installation window or manual trigger")
            }
        }
    }

    /**
     * Download failed
     */
    fun onDownloadError(updateId: Int, errorCode: String, errorMessage: String) {
        currentUpdate?.let { update ->
            if (update.id == updateId) {
                Log.e(TAG, "Download error: $errorCode - $errorMessage")
                loggingManager.logError("UPDATE", "Download failed: $errorCode - $errorMessage", null)

                _updateState.value = UpdateState.Error("Błąd pobierania: $errorMessage")
            }
        }
    }

    /**
     * Start installation process
     */
    private fun startInstallation(update: AppUpdateDetails, apkFile: File) {
        try {
            Log.d(TAG, "Starting installation for update ${update.id}")
            loggingManager.logEvent("UPDATE", "Installation started: ${update.version}")

            // Start UpdateInstallService
            val intent = Intent(context, UpdateInstallService::class.java).apply {
                putExtra("update_id", update.id)
                putExtra("apk_file_path", apkFile.absolutePath)
            }
            context.startForegroundService(intent)

        } catch (e: Exception) {
            Log.e(TAG, "Error starting installation", e)
            loggingManager.logError("UPDATE", "Installation start failed", e)
            _updateState.value = UpdateState.Error("Błąd instalacji: ${e.message}")
        }
    }

    /**
     * Installation completed
     */
    fun onInstallComplete(updateId: Int) {
        currentUpdate?.let { update ->
            if (update.id == updateId) {
                Log.d(TAG, "Installation completed successfully")
                loggingManager.logEvent("UPDATE", "Installation completed: ${update.version}")

                _updateState.value = UpdateState.Completed(update)
            }
        }
    }

    /**
     * Installation failed
     */
    fun onInstallError(updateId: Int, errorCode: String, errorMessage: String) {
        currentUpdate?.let { update ->
            if (update.id == updateId) {
                Log.e(TAG, "Installation error: $errorCode - $errorMessage")
                loggingManager.logError("UPDATE", "Installation failed: $errorCode - $errorMessage", null)

                _updateState.value = UpdateState.Error("Błąd instalacji: $errorMessage")
            }
        }
    }

    /**
     * Cancel ongoing update
     */
    fun cancelUpdate() {
        try {
            Log.d(TAG, "Canceling update")
            loggingManager.logEvent("UPDATE", "Update canceled")

            // Stop download service
            val downloadIntent = Intent(context, UpdateDownloadService::class.java)
            context.stopService(downloadIntent)

            // Stop install service
            val installIntent = Intent(context, UpdateInstallService::class.java)
            context.stopService(installIntent)

            // Cancelling leaves the stored metadata and the APK file in place, so startup recovery
            // can still offer the same download.
            _updateState.value = UpdateState.Idle
            currentUpdate = null

        } catch (e: Exception) {
            Log.e(TAG, "Error canceling update", e)
        }
    }

    /**
     * Get current build number
     */
    internal fun getCurrentBuildNumber(): Int {
        return try {
            // longVersionCode is cast to Int, so only the low 32 bits are kept. On any failure
            // this returns 0, which makes every positive build number look newer.
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get build number", e)
            0
        }
    }

    /**
     * Get free storage space in bytes
     */
    private fun getFreeStorageSpace(): Long {
        return try {
            val path = context.filesDir
            val stat = StatFs(path.absolutePath)
            // This measures the space available to the app on the volume holding filesDir, not on
            // external storage.
            stat.availableBlocksLong * stat.blockSizeLong
        } catch (e: Exception) {
            Log.e(TAG, "Error getting free storage", e)
            0L
        }
    }

    /**
     * Estimate installation time based on APK size
     * Conservative estimate: ~10MB per second + overhead
     * Returns estimated minutes
     */
    private fun estimateInstallationTime(fileSizeBytes: Long): Int {
        val fileSizeMB = fileSizeBytes / 1_000_000
        // The result is truncated to whole minutes and is never below 1. For 50 MB: 50_000_000 /
        // 10_000_000 / 60 = 0.08, truncated to 0, then raised to 1. That gives (1 + 5) * 1.2 =
        // 7.2, and the method returns 7. Any file under 1.2 GB gives the same 7 minutes.
        val baseMinutes = (fileSizeBytes / 10_000_000.0 / 60.0).toInt().coerceAtLeast(1) // ~10MB per second
        val overhead = 5 // Download verification + installation overhead
        val safetyMargin = 1.2 // 20% safety margin

        val estimatedMinutes = ((baseMinutes + overhead) * safetyMargin).toInt()

        Log.d(TAG, "Estimated time: $estimatedMinutes minutes (${fileSizeMB}MB)")

        return estimatedMinutes
    }

    /**
     * Check for pending updates (called on app start)
     */
    private fun checkForPendingUpdates() {
        try {
            // This only reports leftover files and changes no state.
            val updateDir = File(context.filesDir, UPDATE_DIR)
            if (updateDir.exists()) {
                val files = updateDir.listFiles()
                if (files != null && files.isNotEmpty()) {
                    Log.d(TAG, "Found ${files.size} pending update files")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking pending updates", e)
        }
    }

    /**
     * Get update directory
     */
    fun getUpdateDirectory(): File {
        val dir = File(context.filesDir, UPDATE_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Save downloaded APK metadata to SharedPreferences
     * Used for recovery after crash/reboot
     */
    private fun saveDownloadedApkMetadata(metadata: DownloadedApkMetadata) {
        try {
            metadataPrefs.edit().apply {
                putInt("updateId", metadata.updateId)
                putString("version", metadata.version)
                putInt("buildNumber", metadata.buildNumber)
                putString("filePath", metadata.filePath)
                putLong("fileSize", metadata.fileSize)
                putString("checksumSha256", metadata.checksumSha256)
                putLong("downloadedAt", metadata.downloadedAt)
                // apply() writes asynchronously, so the record can be lost if the process dies
                // immediately afterwards.
                apply()
            }
            Log.d(TAG, "✅ Saved APK metadata: ${metadata.version} (build ${metadata.buildNumber})")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save APK metadata", e)
        }
    }

    /**
     * Retrieve downloaded APK metadata from SharedPreferences
     * Returns null if no APK is marked as downloaded
     */
    internal fun getDownloadedApkMetadata(): DownloadedApkMetadata? {
        return try {
            // -1 serves as the "nothing stored" marker, so a stored record whose updateId is -1
            // reads as absent. A missing buildNumber defaults to -1 and still produces a record if
            // the other fields are present.
            val updateId = metadataPrefs.getInt("updateId", -1)
            if (updateId == -1) return null

            val version = metadataPrefs.getString("version", null) ?: return null
            val buildNumber = metadataPrefs.getInt("buildNumber", -1)
            val filePath = metadataPrefs.getString("filePath", null) ?: return null
            val fileSize = metadataPrefs.getLong("fileSize", 0L)
            val checksumSha256 = metadataPrefs.getString("checksumSha256", null) ?: return null
            val downloadedAt = metadataPrefs.getLong("downloadedAt", 0L)

            // Verify file still exists
            val file = File(filePath)
            // Reading the metadata also erases it when the file is missing. A caller that only
            // wants to look can therefore change the stored state.
            if (!file.exists()) {
                Log.w(TAG, "APK metadata exists but file missing: $filePath")
                clearDownloadedApkMetadata()
                return null
            }

            DownloadedApkMetadata(
                updateId = updateId,
                version = version,
                buildNumber = buildNumber,
                filePath = filePath,
                fileSize = fileSize,
                checksumSha256 = checksumSha256,
                downloadedAt = downloadedAt
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load APK metadata", e)
            null
        }
    }

    /**
     * Clear downloaded APK metadata from SharedPreferences
     * Called when the APK is already installed or its file is missing
     */
    private fun clearDownloadedApkMetadata() {
        try {
            // clear() wipes the whole update_metadata file, since every key in it belongs to the
            // single downloaded-APK record.
            metadataPrefs.edit().clear().apply()
            Log.d(TAG, "Cleared APK metadata")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear APK metadata", e)
        }
    }

    /**
     * Clean up old APK files to free space
     * - Deletes APKs older than 7 days
     * - Deletes APKs whose file name contains "_build_"
     */
    private fun cleanupOldApks() {
        try {
            val updateDir = File(context.filesDir, UPDATE_DIR)
            if (!updateDir.exists()) {
                return
            }

            // 7 * 24 * 60 * 60 is computed as Int (604_800) and then widened by 1000L, giving
            // 604_800_000 ms.
            val sevenDaysAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L) // 7 days in ms
            var deletedCount = 0

            // listFiles returns null on an I/O error, which makes this a no-op. Directories and
            // non-.apk files are never deleted.
            updateDir.listFiles()?.forEach { file ->
                if (!file.isFile || !file.name.endsWith(".apk")) {
                    return@forEach
                }

                // Either condition is enough to delete the file. Any .apk whose name contains
                // "_build_" is removed whatever its age. Age is taken from lastModified, not from
                // the stored downloadedAt.
                val shouldDelete = file.lastModified() < sevenDaysAgo || file.name.contains("_build_")

                // Delete flagged files
                if (shouldDelete && file.delete()) {
                    deletedCount++
                    Log.d(TAG, "🗑️ Deleted old APK: ${file.name}")
                }
            }

            if (deletedCount > 0) {
                Log.d(TAG, "✅ Cleanup: deleted $deletedCount old APK files")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error during APK cleanup", e)
        }
    }

    /**
     * Get installation window hours for display (e.g. "22:00 - 23:00")
     * Returns Pair(windowStart, windowEnd) or null if cannot determine
     */
    fun getInstallationWindowHours(): Pair<String, String>? {
        return try {
            val scheduleEnd = settingsManager.getBrightnessScheduleEnd()

            // Parse schedule end time (handle both "HH:mm" and "HH:mm:ss" formats)
            val endTimeStr = scheduleEnd.take(5) // Take only HH:mm part
            val formatter = DateTimeFormatter.ofPattern("HH:mm")
            val startTime = LocalTime.parse(endTimeStr, formatter)
            val endTime = startTime.plusMinutes(60) // +1 hour

            // The times are parsed from HH:mm, so toString yields the "22:00" form. A window
            // crossing midnight comes back as "23:30" to "00:30".
            Pair(startTime.toString(), endTime.toString())
        } catch (e: Exception) {
            Log.e(TAG, "Error getting installation window hours", e)
            null
        }
    }
}
