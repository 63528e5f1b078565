/*
 * Runs a foreground Android service that takes download and cancel requests by intent and hands
 * each transfer to a WorkManager job named after the media id. Requests come in through the
 * companion helpers and are routed by onStartCommand. startDownload skips items that are already
 * downloading or already on disk, saves a DOWNLOADING metadata record, adds an in-memory progress
 * entry and then schedules the worker. The downloadProgress map is shared by start, cancel and the
 * public query methods. Cancelled entries are marked CANCELLED, not removed. When the app is
 * device owner, onCreate also changes global settings and takes a one-hour partial wake lock,
 * which onDestroy releases.
 */
package pl.jalvirel.kioskapp.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import pl.jalvirel.kioskapp.KioskDeviceAdminReceiver
import pl.jalvirel.kioskapp.MainActivity
import pl.jalvirel.kioskapp.logging.AppLoggingManager
import pl.jalvirel.kioskapp.network.MediaItem

/**
 * MediaDownloadService - Foreground service for download management
 *
 * Device Owner optimizations:
 * - Partial WakeLock held during downloads
 * - Doze Mode and WiFi sleep policy global settings
 * - WorkManager integration
 */
class MediaDownloadService : Service() {

    /**
     * Intent actions, extra keys and helpers used by callers to reach the service without holding
     * a reference to it.
     */
    companion object {
        // Intent broadcasting actions and constants
        const val BROADCAST_VIDEO_READY = "pl.jalvirel.kioskapp.VIDEO_READY"
        const val EXTRA_VIDEO_ID = "video_id"
        const val EXTRA_MEDIA_ID = "media_id"
        private const val CHANNEL_ID = "media_download_channel"
        /**
         * One notification id serves both startForeground and updateNotification, so each update
         * replaces the foreground notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 2001
        
        // Intent actions
        const val ACTION_START_DOWNLOAD = "start_download"
        const val ACTION_CANCEL_DOWNLOAD = "cancel_download"
        const val EXTRA_MEDIA_ITEM = "media_item"
        
        /**
         * Sends the item as a Parcelable extra under EXTRA_MEDIA_ITEM. The first such call creates
         * the service, and its onCreate promotes it to the foreground.
         */
        fun startDownload(context: Context, mediaItem: MediaItem) {
            val intent = Intent(context, MediaDownloadService::class.java).apply {
                action = ACTION_START_DOWNLOAD
                putExtra(EXTRA_MEDIA_ITEM, mediaItem)
            }
            context.startService(intent)
        }
        
        /**
         * onStartCommand treats -1 as "no id", so a media id of -1 can never be cancelled through
         * this helper.
         */
        fun cancelDownload(context: Context, mediaId: Int) {
            val intent = Intent(context, MediaDownloadService::class.java).apply {
                action = ACTION_CANCEL_DOWNLOAD
                putExtra(EXTRA_MEDIA_ID, mediaId)
            }
            context.startService(intent)
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. The whole scope is
     * cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * These are assigned in onCreate. Touching them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var localMediaManager: LocalMediaManager
    private lateinit var notificationManager: NotificationManager
    private lateinit var appLoggingManager: AppLoggingManager
    
    // Integration with DownloadStatusManager
    private val downloadStatusManager = DownloadStatusManager.getInstance()

    // Device Owner optimizations
    private var deviceOwnerWakeLock: PowerManager.WakeLock? = null
    
    /**
     * Keyed by media id. It is a concurrent map because it is read by the public getters and
     * written from onStartCommand. It lives only in memory, so a recreated service starts with it
     * empty.
     */
    private val downloadProgress = ConcurrentHashMap<Int, DownloadProgress>()
    
    data class DownloadProgress(
        val mediaId: Int,
        val bytesDownloaded: Long,
        val totalBytes: Long,
        val status: DownloadStatus,
        val errorMessage: String? = null,
        val retryCount: Int = 0
    ) {
        // Multiplies before dividing so integer division does not truncate early. For example,
        // 25,000 of 100,000 bytes gives 2,500,000 / 100,000 = 25. A total of zero or less gives 0.
        val progressPercent: Int
            get() = if (totalBytes > 0) ((bytesDownloaded * 100) / totalBytes).toInt() else 0
    }
    
    /**
     * getAllActiveDownloads counts only QUEUED and DOWNLOADING entries as active.
     */
    enum class DownloadStatus {
        QUEUED,
        DOWNLOADING,
        PAUSED,
        COMPLETED,
        FAILED,
        CANCELLED
    }

    /**
     * The channel must exist before startForeground, because the first notification is posted to
     * CHANNEL_ID.
     */
    override fun onCreate() {
        super.onCreate()

        localMediaManager = LocalMediaManager(this)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        appLoggingManager = AppLoggingManager.getInstance(this)

        createNotificationChannel()
        startForeground(NOTIFICATION_ID, createNotification("Initializing download service..."))
        
        // Initialize Device Owner optimizations
        configureDeviceOwnerForDownloads()
        
        Log.d("MediaDownloadService", "Service created with Device Owner optimizations")
        appLoggingManager.logEvent("MEDIA_SERVICE", "MediaDownloadService created and initialized")
    }

    /**
     * With START_STICKY the system may restart the service with a null intent. No branch matches
     * that, so a restart only re-runs onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("MediaDownloadService", "onStartCommand called with action: ${intent?.action}")
        when (intent?.action) {
            ACTION_START_DOWNLOAD -> {
                val mediaItem = intent.getParcelableExtra<MediaItem>(EXTRA_MEDIA_ITEM)
                if (mediaItem != null) {
                    Log.d("MediaDownloadService", "📥 Received download request for media ${mediaItem.id}: ${mediaItem.title}")
                    appLoggingManager.logEvent("MEDIA_DOWNLOAD", "Download request for media ${mediaItem.id}: ${mediaItem.title}")
                    startDownload(mediaItem)
                } else {
                    Log.e("MediaDownloadService", "❌ MediaItem is null in ACTION_START_DOWNLOAD")
                }
            }
            
            ACTION_CANCEL_DOWNLOAD -> {
                // -1 is the default when the extra is missing, and it doubles as the "no id"
                // sentinel.
                val mediaId = intent.getIntExtra(EXTRA_MEDIA_ID, -1)
                if (mediaId != -1) {
                    cancelDownload(mediaId)
                }
            }
        }
        
        return START_STICKY
    }
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    /**
     * Release is called only when the lock is held, because releasing an unheld wake lock throws.
     */
    override fun onDestroy() {
        super.onDestroy()
        
        serviceScope.cancel()
        
        // Release Device Owner wake lock
        deviceOwnerWakeLock?.let { wakeLock ->
            if (wakeLock.isHeld) {
                wakeLock.release()
                Log.d("MediaDownloadService", "Device Owner wake lock released")
            }
        }
        
        Log.d("MediaDownloadService", "Service destroyed")
    }
    
    /**
     * Decides whether a request needs work at all, then records state in this order: persistent
     * metadata, the global status manager, the in-memory map and finally the WorkManager job.
     */
    private fun startDownload(mediaItem: MediaItem) {
        Log.d("MediaDownloadService", "🔍 Checking download status for media ${mediaItem.id}")
        
        // Check current download status
        val existingMedia = localMediaManager.getMediaById(mediaItem.id)
        Log.d("MediaDownloadService", "📋 Existing media status: ${existingMedia?.status}")
        
        // A stored DOWNLOADING record turns a repeated request for the same id into a no-op.
        if (existingMedia?.status == LocalMediaManager.MediaStatus.DOWNLOADING) {
            Log.d("MediaDownloadService", "Media ${mediaItem.id} already downloading - skipping")
            return
        }
        
        // Check if an already downloaded file still exists
        if (existingMedia?.status == LocalMediaManager.MediaStatus.READY) {
            val mediaFilePath = existingMedia.filePath
            val mediaFile = File(mediaFilePath)
            if (mediaFile.exists()) {
                Log.d("MediaDownloadService", "Media ${mediaItem.id} already downloaded - keeping current file")
                return
            }
            Log.w("MediaDownloadService", "Media ${mediaItem.id} file missing - will re-download")
        }
        
        // Create metadata with DOWNLOADING status
        val metadata = LocalMediaManager.LocalMediaMetadata(
            id = mediaItem.id,
            title = mediaItem.title,
            checksum = mediaItem.checksum,
            filePath = localMediaManager.getMediaFilePath(mediaItem.id),
            fileSize = mediaItem.fileSize,
            activeFrom = mediaItem.activeFrom,
            downloadedAt = System.currentTimeMillis(),
            status = LocalMediaManager.MediaStatus.DOWNLOADING
        )
        // The record is saved before the job is scheduled, so a second request arriving meanwhile
        // hits the DOWNLOADING check above.
        localMediaManager.saveMediaMetadata(metadata)
        Log.d("MediaDownloadService", "📝 Created metadata with DOWNLOADING status for media ${mediaItem.id}")
        
        // Inform DownloadStatusManager that a download is starting
        val currentActiveDownloads = downloadProgress.size + 1 // +1 for the new download
        // The map size counts every entry, whatever its status. For example, with an empty map, 0
        // + 1 = 1 and global tracking starts with 1. With one entry already present the count is 2
        // and no call is made.
        if (currentActiveDownloads == 1) {
            // First download - start global tracking
            downloadStatusManager.startDownload(currentActiveDownloads)
        }
        
        // Add to progress tracking
        downloadProgress[mediaItem.id] = DownloadProgress(
            mediaId = mediaItem.id,
            bytesDownloaded = 0,
            totalBytes = mediaItem.fileSize,
            status = DownloadStatus.QUEUED
        )
        
        // The progress entry exists before the job is enqueued, so queries made right after this
        // call find it as QUEUED.
        scheduleDownloadWork(mediaItem)
        
        Log.d("MediaDownloadService", "✅ Started download for media ${mediaItem.id}: ${mediaItem.title}")
    }

    /**
     * Acts only on ids that have an in-memory entry. An id started before the service was
     * recreated is ignored.
     */
    private fun cancelDownload(mediaId: Int) {
        val progress = downloadProgress[mediaId]
        if (progress != null) {
            // The entry is replaced with a CANCELLED copy rather than removed, so
            // getDownloadProgress still reports the cancellation.
            downloadProgress[mediaId] = progress.copy(status = DownloadStatus.CANCELLED)
            
            // Cancel WorkManager job
            WorkManager.getInstance(this).cancelUniqueWork("download_$mediaId")
            
            // Clean up partial file
            val partialFile = File(localMediaManager.getTempFilePath(mediaId))
            if (partialFile.exists()) {
                partialFile.delete()
            }
            // The DOWNLOADING record goes too, so a later request for this id downloads again.
            if (localMediaManager.getMediaById(mediaId)?.status == LocalMediaManager.MediaStatus.DOWNLOADING) {
                localMediaManager.deleteMedia(mediaId)
            }
            
            Log.d("MediaDownloadService", "Cancelled download for media $mediaId")
        }
    }

    /**
     * Builds a one-off job that waits for any network connection and runs even on low battery.
     */
    private fun scheduleDownloadWork(mediaItem: MediaItem) {
        // Require any network connection
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(false) // Don't require battery to not be low
            .build()

        // Failed attempts retry with exponential backoff starting at 30 seconds. The item's fields
        // reach MediaDownloadWorker as input data under these string keys.
        val downloadWork = OneTimeWorkRequestBuilder<MediaDownloadWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInputData(workDataOf(
                "media_id" to mediaItem.id,
                "media_title" to mediaItem.title,
                "download_url" to mediaItem.downloadUrl,
                "file_size" to mediaItem.fileSize,
                "checksum" to mediaItem.checksum,
                "active_from" to mediaItem.activeFrom
            ))
            .build()

        Log.d("MediaDownloadService", "📥 Scheduling WorkManager download for media ${mediaItem.id} - URL: ${mediaItem.downloadUrl}")
        
        // REPLACE means a new request for the same id cancels any pending or running job with this
        // name and enqueues this one. cancelDownload cancels by the same "download_<id>" name.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "download_${mediaItem.id}",
            ExistingWorkPolicy.REPLACE,
            downloadWork
        )
        
        Log.d("MediaDownloadService", "✅ WorkManager download scheduled for media ${mediaItem.id}")
        
        // Monitor work status
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs once, 2,000 ms after scheduling, on the main looper. It only logs job state,
            // waiting up to 5 seconds on the main thread for the result.
            val workInfos = WorkManager.getInstance(this).getWorkInfosForUniqueWork("download_${mediaItem.id}")
            try {
                val workInfoList = workInfos.get(5, TimeUnit.SECONDS)
                workInfoList.forEach { workInfo ->
                    Log.d("MediaDownloadService", "📊 WorkInfo for media ${mediaItem.id}: id=${workInfo.id}, state=${workInfo.state}, progress=${workInfo.progress}")
                }
            } catch (e: Exception) {
                // Timeouts, interruption and execution errors from get all end here as a warning,
                // and nothing is retried.
                Log.w("MediaDownloadService", "Could not get WorkInfo for media ${mediaItem.id}: ${e.message}")
            }
        }, 2000)
    }
    
    /**
     * Configure Device Owner optimizations for download service
     */
    private fun configureDeviceOwnerForDownloads() {
        // The outer catch means any failure leaves the service running without these settings.
        try {
            val devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val deviceAdminComponent = ComponentName(this, KioskDeviceAdminReceiver::class.java)
            
            // Everything below runs only when this package is the device owner. Otherwise only a
            // warning is logged.
            if (devicePolicyManager.isDeviceOwnerApp(packageName)) {
                Log.d("MediaDownloadService", "Configuring Device Owner optimizations for downloads")
                
                // 1. Disable Doze Mode for downloads
                try {
                    // Each setting has its own try, so a rejected Doze change does not stop the
                    // Wi-Fi and wake-lock steps.
                    devicePolicyManager.setGlobalSetting(
                        deviceAdminComponent,
                        "device_idle_mode",
                        "0"
                    )
                    Log.d("MediaDownloadService", "Doze Mode disabled for downloads")
                } catch (e: Exception) {
                    Log.w("MediaDownloadService", "Could not disable Doze Mode", e)
                }
                
                // 2. Set WiFi sleep policy to never sleep
                try {
                    // Global settings are stored as strings, so the integer policy constant is
                    // converted with toString.
                    devicePolicyManager.setGlobalSetting(
                        deviceAdminComponent,
                        android.provider.Settings.Global.WIFI_SLEEP_POLICY,
                        android.provider.Settings.Global.WIFI_SLEEP_POLICY_NEVER.toString()
                    )
                    Log.d("MediaDownloadService", "WiFi sleep policy set to NEVER")
                } catch (e: Exception) {
                    Log.w("MediaDownloadService", "Could not set WiFi sleep policy", e)
                }
                
                // 3. Acquire a partial wake lock for downloads
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                // A new lock object is created on each onCreate, and only this instance is
                // released in onDestroy.
                deviceOwnerWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "KioskApp::MediaDownload"
                )
                
                if (deviceOwnerWakeLock?.isHeld != true) {
                    // The timeout is 60 × 60 × 1000 = 3,600,000 ms, so the lock drops by itself
                    // after one hour even if downloads are still running.
                    deviceOwnerWakeLock?.acquire(60 * 60 * 1000L) // 1 hour
                    Log.d("MediaDownloadService", "Device Owner wake lock acquired for downloads")
                }
                
            } else {
                Log.w("MediaDownloadService", "Not Device Owner - limited download optimizations")
            }
        } catch (e: Exception) {
            Log.e("MediaDownloadService", "Failed to configure Device Owner optimizations", e)
        }
    }

    /**
     * IMPORTANCE_LOW shows the notification without sound. Creating a channel whose id already
     * exists updates it rather than adding a duplicate.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Media Downloads",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows progress of media file downloads"
            setShowBadge(false)
        }

        notificationManager.createNotificationChannel(channel)
    }

    private fun createNotification(text: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, and tapping any of them opens MainActivity.
        val mainActivityIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Ongoing and silent, so the notification cannot be swiped away and updates make no sound.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Kiosk Media Downloads")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentIntent(mainActivityIntent)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    /**
     * Rebuilds the notification with new text and posts it under the foreground id.
     */
    fun updateNotification(text: String) {
        val notification = createNotification(text)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
    
    /**
     * Returns the latest snapshot for the id, including CANCELLED entries, or null if this service
     * instance never started that id.
     */
    fun getDownloadProgress(mediaId: Int): DownloadProgress? {
        return downloadProgress[mediaId]
    }
    
    fun getAllActiveDownloads(): Map<Int, DownloadProgress> {
        // filterValues builds a new map, so callers get a copy that later map changes do not
        // affect.
        return downloadProgress.filterValues { 
            it.status in listOf(DownloadStatus.DOWNLOADING, DownloadStatus.QUEUED) 
        }
    }
}
