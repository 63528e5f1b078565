/*
 * Installs a downloaded APK from a foreground service and reports the outcome to the backend and
 * to UpdateManager. A start intent carries an update id and an APK path. onStartCommand checks
 * them, goes foreground and launches installApk on an IO coroutine. installApk reports
 * "installing", registers the result receiver, streams the file into a PackageInstaller session
 * and commits it. The system answers later with a broadcast to UpdateInstallReceiver, which maps
 * the status, reports "completed" or "failed" and stops the service. A partial wake lock held from
 * onCreate until onDestroy keeps the CPU awake meanwhile.
 */
package pl.jalvirel.kioskapp.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import pl.jalvirel.kioskapp.DeviceInfoCollector
import pl.jalvirel.kioskapp.logging.AppLoggingManager
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.network.Result
import pl.jalvirel.kioskapp.network.UpdateStatusRequest
import pl.jalvirel.kioskapp.storage.TokenManager

class UpdateInstallService : Service() {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. Dispatchers.IO
     * suits the file copy and the network reports.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var loggingManager: AppLoggingManager
    /**
     * Acquired in onCreate with a timeout, so onDestroy releases it only if it is still held; the
     * timeout may already have dropped it.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    lateinit var updateManager: UpdateManager
    private var currentUpdateId: Int = -1
    /**
     * The receiver and its flag are tracked so that onDestroy unregisters only a receiver that was
     * really registered. Unregistering one that was not registered throws.
     */
    private var installReceiver: UpdateInstallReceiver? = null
    private var isReceiverRegistered = false

    companion object {
        private const val TAG = "UpdateInstallService"
        private const val NOTIFICATION_ID = 2002
        private const val CHANNEL_ID = "update_install_channel"
        private const val INSTALL_ACTION = "pl.jalvirel.kioskapp.INSTALL_COMPLETE"

        const val EXTRA_UPDATE_ID = "update_id"
        const val EXTRA_APK_FILE_PATH = "apk_file_path"
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service created")
        loggingManager = AppLoggingManager.getInstance(applicationContext)
        updateManager = UpdateManager.getInstance(applicationContext)

        val powerManager = getSystemService(PowerManager::class.java)
        // The timeout is 30 * 60 * 1000 = 1,800,000 ms, so after 30 minutes the system drops the
        // lock even if the install is still running.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$TAG:Install"
        ).apply { acquire(30 * 60 * 1000L) }

        Log.d(TAG, "WakeLock acquired (PARTIAL_WAKE_LOCK)")
        loggingManager.logEvent("UPDATE", "Install service created - WakeLock acquired")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand called")

        // A null intent carries nothing to install, so the service stops at once and asks not to
        // be restarted.
        val safeIntent = intent ?: run {
            Log.e(TAG, "Intent is null, stopping service")
            stopSelf()
            return START_NOT_STICKY
        }

        val updateId = safeIntent.getIntExtra(EXTRA_UPDATE_ID, -1)
        val apkFilePath = safeIntent.getStringExtra(EXTRA_APK_FILE_PATH)

        // -1 is the default that getIntExtra returns when the extra is missing. An update id that
        // really is -1 is rejected the same way.
        if (updateId == -1 || apkFilePath == null) {
            Log.e(TAG, "Invalid intent parameters")
            stopSelf()
            return START_NOT_STICKY
        }

        currentUpdateId = updateId

        val notification = createNotification("Instalowanie aktualizacji...")
        // The service goes foreground before the long file copy starts, showing the ongoing
        // indeterminate notification built below.
        startForeground(NOTIFICATION_ID, notification)

        Log.d(TAG, "Started foreground service for install update $updateId")

        scope.launch {
            val apkFile = File(apkFilePath)
            installApk(updateId, apkFile)
        }

        // With START_NOT_STICKY the system does not recreate the service if its process is killed
        // during the install.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Service destroyed")

        // The flag check avoids calling unregisterReceiver when installApk never got as far as
        // registering.
        if (isReceiverRegistered && installReceiver != null) {
            try {
                unregisterReceiver(installReceiver)
                isReceiverRegistered = false
                Log.d(TAG, "Install receiver unregistered")
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering receiver", e)
            }
        }

        if (wakeLock.isHeld) {
            wakeLock.release()
            Log.d(TAG, "WakeLock released")
        }

        loggingManager.logEvent("UPDATE", "Install service destroyed")
    }

    private suspend fun installApk(updateId: Int, apkFile: File) {
        var session: PackageInstaller.Session? = null
        try {
            Log.d(TAG, "Starting APK installation: ${apkFile.absolutePath}")
            loggingManager.logEvent("UPDATE", "Installation started: ${apkFile.name}")

            // The thrown message contains "not found", which the catch block maps to
            // APK_FILE_NOT_FOUND unless an earlier keyword also matches.
            if (!apkFile.exists()) {
                throw Exception("APK file not found: ${apkFile.absolutePath}")
            }

            // reportInstallStarted swallows its own errors, so a failed status report never aborts
            // the installation.
            reportInstallStarted(updateId)
            // The receiver is registered before commit, so the system's result broadcast cannot
            // arrive before anything listens for it. If a receiver is already registered, it
            // stays, still bound to its own updateId.
            registerInstallReceiver(updateId)

            val packageInstaller = packageManager.packageInstaller
            // MODE_FULL_INSTALL means the session holds a complete APK that replaces the whole
            // package.
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )

            val sessionId = packageInstaller.createSession(params)
            Log.d(TAG, "Created PackageInstaller session: $sessionId")

            session = packageInstaller.openSession(sessionId)

            // The write is named "package", starts at offset 0 and declares the file length up
            // front. The file is then copied in 8192-byte chunks.
            session.openWrite("package", 0, apkFile.length()).use { outputStream ->
                FileInputStream(apkFile).use { inputStream ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalBytesWritten = 0L

                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        totalBytesWritten += bytesRead

                        // Example: after 8192 bytes of a 100000-byte file, progress is (8192 /
                        // 100000 * 100).toInt() = 8, so nothing is logged. A log line appears only
                        // when the truncated percentage is a multiple of 10. An empty file never
                        // enters the loop, so this division never runs for it.
                        val progress = (totalBytesWritten.toDouble() / apkFile.length() * 100).toInt()
                        if (progress % 10 == 0) {
                            Log.d(TAG, "Writing to session: $progress%")
                        }
                    }

                    // fsync flushes the written bytes to storage before the session is committed.
                    session.fsync(outputStream)
                    Log.d(TAG, "APK written to session: $totalBytesWritten bytes")
                }
            }

            // The explicit package and action match the filter and the RECEIVER_NOT_EXPORTED
            // registration in registerInstallReceiver.
            val intent = Intent(INSTALL_ACTION).apply {
                setPackage(packageName)
                putExtra(EXTRA_UPDATE_ID, updateId)
            }

            // The update id is the request code, so different updates get separate PendingIntents.
            // FLAG_UPDATE_CURRENT replaces the extras of one with the same id. FLAG_MUTABLE lets
            // the system add EXTRA_STATUS and EXTRA_STATUS_MESSAGE when it sends the result.
            val pendingIntent = PendingIntent.getBroadcast(
                applicationContext,
                updateId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )

            Log.d(TAG, "Committing PackageInstaller session...")
            // commit returns at once, and the outcome arrives later through the intent sender to
            // UpdateInstallReceiver. That is why the service keeps running here instead of calling
            // stopSelf.
            session.commit(pendingIntent.intentSender)
            session.close()

            Log.d(TAG, "Installation committed successfully - waiting for result")
            loggingManager.logEvent("UPDATE", "Installation committed - waiting for system")

        } catch (e: Exception) {
            Log.e(TAG, "Installation failed", e)
            loggingManager.logError("UPDATE", "Installation error: ${e.message}", e)

            // session is still null if the failure came before openSession, so the safe calls skip
            // it. abandon discards any staged data.
            session?.abandon()
            session?.close()

            // Keywords are checked in order and the first match wins. A message containing both
            // "storage" and "not found" therefore maps to INSUFFICIENT_STORAGE.
            val errorCode = when {
                e.message?.contains("storage", ignoreCase = true) == true -> "INSUFFICIENT_STORAGE"
                e.message?.contains("signature", ignoreCase = true) == true -> "SIGNATURE_VERIFICATION_FAILED"
                e.message?.contains("not found", ignoreCase = true) == true -> "APK_FILE_NOT_FOUND"
                else -> "INSTALL_ERROR"
            }

            // The backend hears of the failure before UpdateManager does. stopSelf then leads to
            // onDestroy, which unregisters the receiver and releases the wake lock.
            reportInstallFailed(updateId, errorCode, e.message ?: "Unknown error")
            updateManager.onInstallError(updateId, errorCode, e.message ?: "Installation failed")
            stopSelf()
        }
    }

    private fun registerInstallReceiver(updateId: Int) {
        if (!isReceiverRegistered) {
            installReceiver = UpdateInstallReceiver(updateId)
            val filter = IntentFilter(INSTALL_ACTION)
            registerReceiver(installReceiver, filter, RECEIVER_NOT_EXPORTED)
            isReceiverRegistered = true
            Log.d(TAG, "Install receiver registered")
        }
    }

    /**
     * Each report builds its own TokenManager, DeviceInfoCollector and ApiManager. A Failure
     * result or an exception is only logged, never rethrown.
     */
    private suspend fun reportInstallStarted(updateId: Int) {
        try {
            val tokenManager = TokenManager(applicationContext)
            val deviceInfoCollector = DeviceInfoCollector(applicationContext)
            val apiManager = ApiManager(applicationContext, tokenManager, deviceInfoCollector)

            val response = apiManager.reportUpdateStatus(
                UpdateStatusRequest(
                    updateId = updateId,
                    status = "installing"
                )
            )

            when (response) {
                is Result.Success -> {
                    Log.d(TAG, "Install status reported: installing")
                }
                is Result.Failure -> {
                    Log.e(TAG, "Failed to report install status: ${response.exception.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reporting install started", e)
        }
    }

    /**
     * Called from the receiver after STATUS_SUCCESS, with the same build-report-log pattern as the
     * other reports.
     */
    suspend fun reportInstallSuccess(updateId: Int) {
        try {
            val tokenManager = TokenManager(applicationContext)
            val deviceInfoCollector = DeviceInfoCollector(applicationContext)
            val apiManager = ApiManager(applicationContext, tokenManager, deviceInfoCollector)

            val response = apiManager.reportUpdateStatus(
                UpdateStatusRequest(
                    updateId = updateId,
                    status = "completed"
                )
            )

            when (response) {
                is Result.Success -> {
                    Log.d(TAG, "Install success reported")
                }
                is Result.Failure -> {
                    Log.e(TAG, "Failed to report install success: ${response.exception.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reporting install success", e)
        }
    }

    /**
     * Called both from the catch block in installApk and from the receiver. It is the only report
     * that sends an error code and message.
     */
    suspend fun reportInstallFailed(updateId: Int, errorCode: String, errorMessage: String) {
        try {
            val tokenManager = TokenManager(applicationContext)
            val deviceInfoCollector = DeviceInfoCollector(applicationContext)
            val apiManager = ApiManager(applicationContext, tokenManager, deviceInfoCollector)

            val response = apiManager.reportUpdateStatus(
                UpdateStatusRequest(
                    updateId = updateId,
                    status = "failed",
                    errorCode = errorCode,
                    errorMessage = errorMessage
                )
            )

            when (response) {
                is Result.Success -> {
                    Log.d(TAG, "Install failure reported: $errorCode")
                }
                is Result.Failure -> {
                    Log.e(TAG, "Failed to report install failure: ${response.exception.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reporting install failure", e)
        }
    }

    /**
     * IMPORTANCE_LOW keeps the channel silent. Creating a channel whose id already exists adds no
     * duplicate, so this is repeated on every notification.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Instalacja aktualizacji",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Powiadomienia o instalacji aktualizacji aplikacji"
            setShowBadge(false)
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Because setProgress is indeterminate, the max of 100 and the value of 0 are not shown as a
     * real percentage.
     */
    private fun createNotification(content: String): Notification {
        createNotificationChannel()

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Aktualizacja aplikacji")
            .setContentText(content)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .setProgress(100, 0, true)
            .build()
    }

    /**
     * Being inner gives the receiver access to scope, loggingManager, updateManager and stopSelf.
     * updateId is fixed when the receiver is created, not read from the broadcast's extras.
     */
    inner class UpdateInstallReceiver(val updateId: Int) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                Log.d(TAG, "Install broadcast received")

                // A missing intent or status yields -1, which matches no branch below. Nothing is
                // reported, but the service still stops.
                val status = intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, -1) ?: -1
                val message = intent?.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""

                Log.d(TAG, "Install status: $status, message: $message")

                when (status) {
                    PackageInstaller.STATUS_SUCCESS -> {
                        Log.d(TAG, "Installation completed successfully")
                        loggingManager.logEvent("UPDATE", "✅ Installation completed successfully")

                        // The reports run in a launched coroutine, while stopSelf below runs right
                        // away without waiting for them.
                        scope.launch {
                            reportInstallSuccess(updateId)
                            updateManager.onInstallComplete(updateId)
                        }
                    }

                    // Only logged; no status is reported, and the service still stops below.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        Log.w(TAG, "STATUS_PENDING_USER_ACTION - unexpected for Device Owner")
                    }

                    PackageInstaller.STATUS_FAILURE,
                    PackageInstaller.STATUS_FAILURE_ABORTED,
                    PackageInstaller.STATUS_FAILURE_BLOCKED,
                    PackageInstaller.STATUS_FAILURE_CONFLICT,
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
                    PackageInstaller.STATUS_FAILURE_INVALID,
                    PackageInstaller.STATUS_FAILURE_STORAGE -> {
                        // ABORTED, BLOCKED and plain STATUS_FAILURE all fall to INSTALL_FAILED.
                        val errorDescription = when (status) {
                            PackageInstaller.STATUS_FAILURE_INVALID -> "INVALID_APK"
                            PackageInstaller.STATUS_FAILURE_CONFLICT -> "PACKAGE_CONFLICT"
                            PackageInstaller.STATUS_FAILURE_STORAGE -> "INSUFFICIENT_STORAGE"
                            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "SDK_INCOMPATIBLE"
                            else -> "INSTALL_FAILED"
                        }

                        Log.e(TAG, "Installation failed: $errorDescription - $message")
                        loggingManager.logError("UPDATE", "Installation failed: $errorDescription", null)

                        scope.launch {
                            reportInstallFailed(updateId, errorDescription, message)
                            updateManager.onInstallError(updateId, errorDescription, message)
                        }
                    }
                }

                // Reached for every status, including unknown ones and pending user action.
                stopSelf()
            } catch (e: Exception) {
                Log.e(TAG, "Error in install receiver", e)
                loggingManager.logError("UPDATE", "Install receiver error", e)
                stopSelf()
            }
        }
    }
}
