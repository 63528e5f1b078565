/*
 * Runs a periodic background job that reports the device's settings version, media status and game
 * content version to the server, then applies what the server sends back. The companion functions
 * manage scheduling. startHeartbeatService cancels earlier heartbeat work and enqueues one unique
 * periodic request. triggerImmediateHeartbeat adds a separate one-time run.
 * isHeartbeatServiceRunning queries the periodic work's state. Each run of doWork waits a random
 * delay unless it is an immediate run, then checks registration and connectivity and sends the
 * heartbeat. It then handles the response in a fixed order: settings, media, app update info, the
 * install window for a downloaded APK, game content and tasks. A failed send, a thrown exception
 * or a missing connection returns retry, so WorkManager's backoff reruns it.
 */
package pl.jalvirel.kioskapp.service

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import pl.jalvirel.kioskapp.DeviceInfoCollector
import pl.jalvirel.kioskapp.game.data.GameContentManager
import pl.jalvirel.kioskapp.media.MediaSyncManager
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.network.NetworkManager
import pl.jalvirel.kioskapp.network.Result as ApiResult
import pl.jalvirel.kioskapp.storage.SettingsManager
import pl.jalvirel.kioskapp.storage.TokenManager
import pl.jalvirel.kioskapp.update.UpdateManager
import pl.jalvirel.kioskapp.update.UpdateState

/**
 * Managers are built fresh inside each doWork run, so the worker keeps no state between runs;
 * UpdateManager and GameContentManager are reached through getInstance.
 */
class HeartbeatWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    
    companion object {
        /**
         * The same name is used to enqueue, stop and query the periodic work. The immediate run
         * uses a different unique name, so it never replaces the periodic schedule.
         */
        const val WORK_NAME = "heartbeat_work"
        private const val BASE_INTERVAL_MINUTES = 30
        /**
         * Only scheduleNextHeartbeat reads this value. nextInt(-2, 3) yields -2 to 2, so the
         * interval there is 28 to 32 minutes.
         */
        private const val RANDOM_RANGE_MINUTES = 4 // ±2 minuty
        
        
        /**
         * Start the heartbeat service with initial periodic heartbeat scheduling
         * SIMPLIFIED: Always replaces existing work to avoid complex state checking
         */
        fun startHeartbeatService(context: Context) {
            // Cancel all old worker types first to prevent duplicates
            try {
                // This name equals WORK_NAME, so the current periodic request is cancelled too. A
                // new one is enqueued further down in this function. A failure in any cancel call
                // is logged and does not stop the new work from being enqueued.
                WorkManager.getInstance(context).cancelUniqueWork("heartbeat_work")
                WorkManager.getInstance(context).cancelUniqueWork("next_heartbeat")
                WorkManager.getInstance(context).cancelUniqueWork("next_heartbeat_manual")
                WorkManager.getInstance(context).cancelAllWorkByTag("HeartbeatWorker")
                WorkManager.getInstance(context).cancelAllWorkByTag("HeartbeatWorkerPeriodic")
                Log.d("HeartbeatWorker", "Aggressively cleaned up all old heartbeat workers (async)")
            } catch (e: Exception) {
                Log.w("HeartbeatWorker", "Error during aggressive cleanup", e)
                // Continue with starting new service even if cleanup fails
            }
            
            // Runs are held until a network connection exists, so doWork's own connectivity check
            // only catches connections that lack internet access.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            
            // Always only periodic worker
            val periodicWorkRequest = PeriodicWorkRequestBuilder<HeartbeatWorker>(
                BASE_INTERVAL_MINUTES.toLong(), TimeUnit.MINUTES,
                5L, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10000, // 10 sekund
                    TimeUnit.MILLISECONDS
                )
                .addTag("HeartbeatWorkerPeriodic")
                .build()
            
            // REPLACE cancels any existing work under WORK_NAME and enqueues this request. Each
            // call therefore restarts the 30-minute period, with a 5-minute flex: the run falls in
            // the last 5 minutes of each period. When doWork returns retry, the wait starts at 10
            // s and grows exponentially.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    periodicWorkRequest
                )
                
            Log.d("HeartbeatWorker", "Heartbeat service started with cleanup")
        }
        
        /**
         * Only the periodic unique work is cancelled. A pending "immediate_heartbeat" run is left
         * alone and can still execute.
         */
        fun stopHeartbeatService(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.d("HeartbeatWorker", "Heartbeat service stopped")
        }
        
        fun triggerImmediateHeartbeat(context: Context) {
            Log.d("HeartbeatWorker", "Triggering immediate heartbeat")
            
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
                
            // The "ImmediateHeartbeat" tag is what doWork checks to skip its random delay. No
            // backoff criteria are set here, so retries use WorkManager's defaults.
            val immediateWork = OneTimeWorkRequestBuilder<HeartbeatWorker>()
                .setConstraints(constraints)
                .addTag("ImmediateHeartbeat")
                .build()
                
            // With REPLACE, several triggers made before the first one runs leave only the latest
            // request queued.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "immediate_heartbeat",
                    ExistingWorkPolicy.REPLACE,
                    immediateWork
                )
                
            Log.d("HeartbeatWorker", "Immediate heartbeat enqueued")
        }
        
        /**
         * Future.get blocks the calling thread for up to 5 seconds. A timeout or any other
         * exception is caught and reported as false.
         */
        fun isHeartbeatServiceRunning(context: Context): Boolean {
            return try {
                val workInfos = WorkManager.getInstance(context)
                    .getWorkInfosForUniqueWork(WORK_NAME)
                    .get(5L, TimeUnit.SECONDS) // 5 second timeout to avoid hanging
                    
                // ENQUEUED and BLOCKED count as running, because periodic work returns to ENQUEUED
                // between runs. SUCCEEDED, FAILED and CANCELLED count as stopped. An empty list
                // gives false.
                val isRunning = workInfos.any { workInfo ->
                    workInfo.state == WorkInfo.State.RUNNING || 
                    workInfo.state == WorkInfo.State.ENQUEUED ||
                    workInfo.state == WorkInfo.State.BLOCKED
                }
                
                Log.d("HeartbeatWorker", "isHeartbeatServiceRunning: $isRunning (${workInfos.size} workers found)")
                workInfos.forEach { workInfo ->
                    Log.d("HeartbeatWorker", "WorkInfo: id=${workInfo.id}, state=${workInfo.state}, tags=${workInfo.tags}")
                }
                
                isRunning
            } catch (e: Exception) {
                Log.e("HeartbeatWorker", "Error checking heartbeat service status", e)
                false // Return false if there's an error to avoid blocking
            }
        }
    }
    
    /**
     * The work runs on the IO dispatcher because it does network and file access.
     */
    override suspend fun doWork(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        return@withContext try {
            Log.d("HeartbeatWorker", "Starting heartbeat work")
            
            // Add random delay 0-120 seconds (but not for immediate triggers)
            val isImmediateTrigger = tags.contains("ImmediateHeartbeat")
            // Only requests built by triggerImmediateHeartbeat carry this tag. Periodic runs get
            // the jitter so that many devices do not all reach the server at once.
            if (!isImmediateTrigger) {
                // The upper bound of nextInt is exclusive, so this gives 0 to 120 seconds
                // inclusive.
                val randomDelay = Random.nextInt(0, 121) // 0-120 seconds
                Log.d("HeartbeatWorker", "Adding random delay: ${randomDelay}s")
                delay(randomDelay * 1000L)
            } else {
                Log.d("HeartbeatWorker", "Immediate heartbeat - skipping delay")
            }
            
            // Initialize managers
            val tokenManager = TokenManager(applicationContext)
            // These instances live only for this run.
            val settingsManager = SettingsManager(applicationContext)
            val networkManager = NetworkManager(applicationContext)
            val deviceInfoCollector = DeviceInfoCollector(applicationContext)
            val apiManager = ApiManager(applicationContext, tokenManager, deviceInfoCollector)
            val mediaSyncManager = MediaSyncManager(applicationContext)
            
            // Check if device is registered
            if (!tokenManager.isDeviceRegistered()) {
                Log.w("HeartbeatWorker", "Device not registered, skipping heartbeat")
                // Success is returned instead of retry so that an unregistered device does not
                // enter exponential backoff. The periodic schedule still fires again after the
                // next interval.
                return@withContext ListenableWorker.Result.success() // Don't retry if device not registered
            }
            
            // Check if we have network connectivity
            if (!networkManager.isConnectedToInternet()) {
                Log.w("HeartbeatWorker", "No internet connection, skipping heartbeat")
                // Retry schedules this run again using the request's backoff criteria.
                return@withContext ListenableWorker.Result.retry()
            }
            
            // Get current settings version and media status
            val currentVersion = settingsManager.getCurrentSettingsVersion()
            val mediaStatus = mediaSyncManager.getCurrentMediaStatus()
            val gameContentManager = GameContentManager.getInstance(applicationContext)
            val gameVersion = gameContentManager.getCurrentVersion()
            
            Log.d("HeartbeatWorker", "Current settings version: $currentVersion")
            Log.d("HeartbeatWorker", "Current media status - active: ${mediaStatus.currentMediaId}, downloaded: ${mediaStatus.downloadedMediaIds.size}")
            Log.d("HeartbeatWorker", "Current game version: $gameVersion")
            
            // Send heartbeat with current status
            val heartbeatResult = apiManager.sendHeartbeat(
                currentSettingsVersion = currentVersion,
                currentMediaId = mediaStatus.currentMediaId,
                downloadedMediaIds = mediaStatus.downloadedMediaIds,
                currentGameVersion = gameVersion
            )
            
            // Each optional section of the response is handled on its own. A section that is null
            // is skipped without affecting the others.
            when (heartbeatResult) {
                is ApiResult.Success -> {
                    Log.d("HeartbeatWorker", "Heartbeat sent successfully")
                    val heartbeatResponse = heartbeatResult.data
                    
                    // Process settings if provided
                    heartbeatResponse.settings?.let { serverSettings ->
                        Log.d("HeartbeatWorker", "Received settings from server with version: ${serverSettings.version}")
                        
                        // The version is compared for inequality, not order, so an older server
                        // version also overwrites the local settings.
                        if (serverSettings.version != currentVersion) {
                            Log.d("HeartbeatWorker", "Updating local settings to server version")
                            // The settings are saved before ScreenScheduleService.updateSchedule
                            // is called, so the schedule update runs after the new settings are
                            // stored.
                            settingsManager.saveSettings(serverSettings)
                            
                            // Update screen schedule service with new settings
                            ScreenScheduleService.updateSchedule(applicationContext)
                            
                        } else {
                            Log.d("HeartbeatWorker", "Settings are up to date")
                        }
                    }
                    
                    // Process media info if provided
                    heartbeatResponse.mediaInfo?.let { mediaInfo ->
                        Log.d("HeartbeatWorker", "Received media info from server - sync required: ${mediaInfo.syncRequired}")
                        mediaSyncManager.processMediaInfo(mediaInfo)
                    }
                    
                    // Check for app updates
                    heartbeatResponse.updateInfo?.let { updateInfo ->
                        Log.d("HeartbeatWorker", "Received update info - available: ${updateInfo.updateAvailable}")
                        
                        // All three fields must be non-null. Kotlin smart-casts them, so
                        // checkForUpdate receives non-null values. If any one is missing, the
                        // update is not requested.
                        if (updateInfo.updateAvailable && 
                            updateInfo.updateId != null && 
                            updateInfo.version != null && 
                            updateInfo.buildNumber != null) {
                            Log.d("HeartbeatWorker", "Update available: v${updateInfo.version} (build ${updateInfo.buildNumber})")
                            UpdateManager.getInstance(applicationContext).checkForUpdate(
                                updateId = updateInfo.updateId,
                                version = updateInfo.version,
                                buildNumber = updateInfo.buildNumber
                            )
                        } else {
                            Log.d("HeartbeatWorker", "No update available or update info incomplete")
                        }
                    }
                    
                    // Check time window for automatic installation of downloaded APK
                    val updateManager = UpdateManager.getInstance(applicationContext)
                    // The state is read once, as it stands at this moment. This check runs whether
                    // or not the current response carried update info.
                    val updateState = updateManager.updateState.value
                    
                    if (updateState is UpdateState.Downloaded) {
                        val window = updateManager.getInstallationWindowHours()
                        if (window != null) {
                            val currentTime = LocalTime.now()
                            // LocalTime.parse expects ISO times such as "22:00". A malformed
                            // string throws here, the outer catch handles it, and the run returns
                            // retry.
                            val startTime = LocalTime.parse(window.first)
                            val endTime = LocalTime.parse(window.second)
                            
                            // Handle both normal (10:00-14:00) and midnight-crossing (22:00-02:00) windows
                            val inWindow = if (endTime.isBefore(startTime)) {
                                // Midnight crossing window (e.g., 22:00-02:00)
                                currentTime.isAfter(startTime) || currentTime.isBefore(endTime)
                            } else {
                                // Normal window (e.g., 10:00-14:00)
                                currentTime.isAfter(startTime) && currentTime.isBefore(endTime)
                            }
                            
                            if (inWindow) {
                                Log.d("HeartbeatWorker", "✅ In installation window - triggering automatic installation")
                                // Installation is attempted only when an APK is already in the
                                // Downloaded state and the current time falls inside the window.
                                updateManager.installDownloadedApk()
                            } else {
                                Log.d("HeartbeatWorker", "APK downloaded but not in installation window (${window.first}-${window.second})")
                            }
                        }
                    }
                    
                    // Process game content update if provided
                    heartbeatResponse.gameInfo?.let { gameInfo ->
                        Log.d("HeartbeatWorker", "Received game info - version: ${gameInfo.version}, update available: ${gameInfo.updateAvailable}")
                        
                        // Both conditions must hold. The version comparison is inequality, so a
                        // server version lower than the local one also triggers a download.
                        if (gameInfo.updateAvailable && gameInfo.version != gameVersion) {
                            Log.d("HeartbeatWorker", "Game content update available: ${gameInfo.version} (current: $gameVersion)")
                            
                            // Download and parse game content json
                            val accessToken = tokenManager.getValidAccessToken()
                            // If there is no token, the update is skipped without retry. Because
                            // the saved version is unchanged, the next heartbeat tries again.
                            if (accessToken != null) {
                                val jsonResult = gameContentManager.downloadGameContentJson(
                                    triviaInfo = gameInfo.trivia,
                                    accessToken = accessToken,
                                    forceDownload = true
                                )
                                
                                // Trivia history is cleared only after the JSON download succeeds,
                                // and the version saved only after the cards succeed too. A failed
                                // download leaves the old version in place, so the update is
                                // retried next time.
                                if (jsonResult.isSuccess) {
                                    Log.d("HeartbeatWorker", "✅ Game content JSON downloaded and parsed")
                                    
                                    // Download and extract game cards
                                    val cardsResult = gameContentManager.downloadAndExtractCards(
                                        cardsInfo = gameInfo.cards,
                                        forceDownload = true
                                    )
                                    
                                    if (cardsResult.isSuccess) {
                                        Log.d("HeartbeatWorker", "✅ Game cards downloaded and extracted")
                                    } else {
                                        Log.e("HeartbeatWorker", "❌ Failed to download game cards", cardsResult.exceptionOrNull())
                                    }
                                    
                                    // Save version only with the cards in place, so failed cards
                                    // are downloaded again on the next heartbeat
                                    if (cardsResult.isSuccess) gameContentManager.saveVersion(gameInfo.version)
                                    
                                    // Clear trivia history (new questions to play)
                                    gameContentManager.clearTriviaHistory()
                                    
                                    Log.d("HeartbeatWorker", "✅ Game content updated to version: ${gameInfo.version}")
                                } else {
                                    Log.e("HeartbeatWorker", "❌ Failed to download game content JSON", jsonResult.exceptionOrNull())
                                }
                            } else {
                                Log.e("HeartbeatWorker", "❌ Cannot download game content - no access token")
                            }
                        } else {
                            Log.d("HeartbeatWorker", "Game content is up to date")
                        }
                    }
                    
                    // Handle tasks if provided
                    if (heartbeatResponse.tasks.isNotEmpty()) {
                        // Tasks are only counted and logged; none are executed.
                        Log.d("HeartbeatWorker", "Received ${heartbeatResponse.tasks.size} tasks from server")
                        // TODO: Handle other tasks when implemented
                    }
                    
                    Log.d("HeartbeatWorker", "✅ Heartbeat sent successfully - next in 30±5 min")
                    
                    // Success is returned even if the game content download or a later step logged
                    // an error. Only send failures and exceptions lead to retry.
                    ListenableWorker.Result.success()
                }
                is ApiResult.Failure -> {
                    Log.e("HeartbeatWorker", "❌ Heartbeat failed: ${heartbeatResult.exception.message}")
                    
                    // Check for specific auth errors that require re-registration
                    if (heartbeatResult.exception.message?.contains("401") == true) {
                        // An auth error is detected by finding "401" anywhere in the exception
                        // message. Stored tokens are then cleared, and the run still returns
                        // retry.
                        Log.w("HeartbeatWorker", "🔐 Authentication failed, device may need re-registration")
                        // Clear stored tokens
                        tokenManager.clearTokens()
                    }
                    
                    ListenableWorker.Result.retry()
                }
            }
            
            // PeriodicWorkRequest already handles scheduling - no need for manual next scheduling
            
        } catch (e: Exception) {
            // Any exception thrown in the steps above, such as a time parse error, ends in retry
            // rather than failure.
            Log.e("HeartbeatWorker", "Heartbeat worker exception", e)
            ListenableWorker.Result.retry()
        }
    }
    
    /**
     * Since we're using PeriodicWorkRequest, we don't need manual rescheduling
     * This method is deprecated but kept for reference
     */
    @Deprecated("Use PeriodicWork only to avoid multiple workers")
    private fun scheduleNextHeartbeat() {
        // This builds a one-time run under "next_heartbeat_manual", a name that
        // startHeartbeatService cancels.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        
        // Example: 30 + nextInt(-2, 3) gives 28, 29, 30, 31 or 32 minutes as the initial delay.
        val interval = BASE_INTERVAL_MINUTES + Random.nextInt(-RANDOM_RANGE_MINUTES/2, RANDOM_RANGE_MINUTES/2 + 1)
        
        Log.w("HeartbeatWorker", "[DEPRECATED] Scheduling next heartbeat in ${interval} minutes - this should not be called")
        
        val nextWorkRequest = OneTimeWorkRequestBuilder<HeartbeatWorker>()
            .setConstraints(constraints)
            .setInitialDelay(interval.toLong(), TimeUnit.MINUTES)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                10000, // 10 sekund
                TimeUnit.MILLISECONDS
            )
            .build()
            
        // Use different work name to avoid conflicts with periodic work
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(
                "next_heartbeat_manual",
                ExistingWorkPolicy.REPLACE,
                nextWorkRequest
            )
            
        Log.d("HeartbeatWorker", "Manual next heartbeat scheduled (but this shouldn't be called now)")
    }
}
