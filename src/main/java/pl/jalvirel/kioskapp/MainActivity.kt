/*
 * Runs a locked, always-on display. One activity keeps the screen awake, mutes audio, applies
 * device owner restrictions and pins itself with lock task mode, while the Compose functions below
 * choose a screen from the app state and loop scheduled local videos. onCreate builds the
 * managers, wake locks and receivers once. Each onResume reapplies window, audio and policy
 * settings, then enters lock task after a short delay. A Wi-Fi settings path leaves lock task, and
 * restoreKioskMode undoes it on the next return or after 15 minutes. kioskModeState and
 * wifiSettingsJustOpened are shared by onResume, the inset listeners and the lock task monitor.
 */
package pl.jalvirel.kioskapp

import android.Manifest
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.UserManager
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.jalvirel.kioskapp.logging.AppLoggingManager
import pl.jalvirel.kioskapp.service.ScreenScheduleService
import pl.jalvirel.kioskapp.service.ScreenScheduleWorker
import pl.jalvirel.kioskapp.storage.SettingsManager
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import pl.jalvirel.kioskapp.media.DownloadStatusManager
import pl.jalvirel.kioskapp.media.LocalMediaManager
import pl.jalvirel.kioskapp.media.LocalMediaManager.LocalMediaMetadata
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.network.AppState
import pl.jalvirel.kioskapp.network.NetworkManager
import pl.jalvirel.kioskapp.service.HeartbeatManager
import pl.jalvirel.kioskapp.storage.TokenManager
import pl.jalvirel.kioskapp.ui.ErrorScreen
import pl.jalvirel.kioskapp.ui.LoadingScreen
import pl.jalvirel.kioskapp.ui.NoInternetScreenWithMediaCheck
import pl.jalvirel.kioskapp.ui.RegistrationScreen
import pl.jalvirel.kioskapp.ui.SetupWiFiScreen
import pl.jalvirel.kioskapp.ui.StoreAssignmentScreen
import java.io.File
import java.time.LocalTime

/**
 * The activity serves as both the persistent HOME activity and the only lock task package, so its
 * wake locks, timers, jobs and handlers live for its whole lifetime and are torn down in
 * onDestroy. Device owner checks guard the policy block in onResume, setKioskMode,
 * enableWifiSettingsAccess and the auto-lock. The restore path calls policy methods inside a try
 * block instead.
 */
class MainActivity : ComponentActivity() {
    
    /**
     * Holds the live activity so code outside the class can reach its public methods, such as
     * enableWifiSettingsAccess. It is set in initializeApp and cleared in onDestroy only while it
     * still points at the activity being destroyed, so an older instance never clears a newer one.
     */
    companion object {
        // Static reference for singleton pattern
        @JvmStatic
        var instance: MainActivity? = null
    }
    
    /**
     * The lateinit fields are assigned in initializeApp, which onCreate calls before the first
     * onResume, so every later callback can use them.
     */
    private lateinit var dpm: DevicePolicyManager
    /**
     * Admin component passed to every DevicePolicyManager call. It names KioskDeviceAdminReceiver,
     * which must be the active admin for those calls to succeed.
     */
    private lateinit var adminName: ComponentName
    private lateinit var powerManager: PowerManager
    private lateinit var audioManager: AudioManager
    private lateinit var onBackPressedCallback: OnBackPressedCallback
    private lateinit var deviceInfoCollector: DeviceInfoCollector
    private lateinit var appLoggingManager: AppLoggingManager
    /**
     * Dim screen lock, acquired only with a timeout in handleScreenWakeUp: 10 minutes inside the
     * schedule, 35 seconds outside it. The auto-lock job and onDestroy can release it early.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Separate bright lock with ACQUIRE_CAUSES_WAKEUP. Only wakeUpScreen uses it, for a 5-second
     * hold that turns the display on after it went off.
     */
    private var wakeUpLock: PowerManager.WakeLock? = null
    /**
     * Created by scheduleWakeUp for the 2-second delay. cancelWakeUp cancels it and nulls the
     * field, so a later screen-on or screen-off does not find an old timer.
     */
    private var wakeTimer: Timer? = null
    /**
     * Scope for the auto-lock coroutine. SupervisorJob keeps a failed child from cancelling the
     * scope, and Dispatchers.Main lets the child touch window and policy state directly.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Pending 30-second auto-lock. scheduleAutoLockOutsideSchedule cancels it before starting a
     * new one, so only the latest countdown can lock the screen.
     */
    private var autoLockJob: Job? = null
    /**
     * Current lock task monitor coroutine. Each monitor round replaces it, and
     * enableWifiSettingsAccess cancels it so the monitor cannot restart lock task while Settings
     * is open.
     */
    private var lockTaskModeMonitorJob: Job? = null
    private var autoRestoreScheduled = false
    /**
     * The auto-restore handler and runnable are kept as fields so restoreKioskMode and onDestroy
     * can remove the pending 15-minute callback.
     */
    private var autoRestoreHandler: Handler? = null
    private var autoRestoreRunnable: Runnable? = null
    /**
     * True from enableWifiSettingsAccess until 3 seconds after the following onResume. While it is
     * true, onResume leaves kiosk mode off. Once it is false, the next onResume in Settings mode
     * restores kiosk mode.
     */
    private var wifiSettingsJustOpened = false

    /**
     * ACTIVE means lock task should be on and the monitor recovers it. TEMPORARILY_DISABLED means
     * the Wi-Fi settings path is in effect: onResume restores instead of doing normal setup, and
     * the inset listeners and the monitor stand down. Only setKioskMode and
     * enableWifiSettingsAccess assign it.
     */
    private var kioskModeState: KioskModeState = KioskModeState.ACTIVE

    /**
     * Used only to debounce hideSystemUIRunnable. The listeners remove the pending runnable before
     * posting it again, so a burst of UI changes ends in a single hideSystemUI call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val hideSystemUIRunnable = Runnable {
        hideSystemUI()
    }
    
    // Trigger for refreshing video player when new video is downloaded
    private var videoRefreshTrigger by mutableStateOf(0)

    /**
     * Increments the Compose state read inside setContent, which recomposes KioskApp with a new
     * refreshTrigger. Only the change matters, not the number: going from 0 to 1 restarts the
     * media check LaunchedEffect in VideoPlayerPlaceholder through VideoKioskScreen.
     */
    private fun refreshVideoPlayer() {
        Log.d("KioskApp", "🔄 Refreshing video player - triggering media check")
        appLoggingManager.logEvent("MEDIA", "Video player refresh triggered")
        videoRefreshTrigger++
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, so this one is
     * registered in initializeApp. Screen off may start a 2-second wake-up, and screen on cancels
     * it so a display already turned back on is not woken again.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("KioskApp", "BroadcastReceiver: Received intent action: ${intent.action}")
            appLoggingManager.logEvent("SCREEN", "Screen receiver: ${intent.action}")
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    Log.d("KioskApp", "Screen turned off, scheduling wake up in 2 seconds")
                    scheduleWakeUp()
                }
                Intent.ACTION_SCREEN_ON -> {
                    Log.d("KioskApp", "Screen turned on, canceling wake timer")
                    cancelWakeUp()
                }
                else -> {
                    Log.d("KioskApp", "BroadcastReceiver: Unknown action: ${intent.action}")
                }
            }
        }
    }

    /**
     * Registered with LocalBroadcastManager, so only in-process broadcasts arrive. The video id is
     * only logged. Any value, including the -1 default for a missing extra, triggers the same
     * refresh.
     */
    private val videoReadyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val videoId = intent.getIntExtra("video_id", -1)
            Log.d("KioskApp", "📺 Video ready broadcast received for video ID: $videoId")
            appLoggingManager.logEvent("MEDIA", "Video ready broadcast received for ID: $videoId")
            
            // Trigger video player refresh
            refreshVideoPlayer()
        }
    }

    /**
     * The intent flag is handled before initializeApp, so FLAG_TURN_SCREEN_ON is on the window
     * from the start when a caller asks for it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setup Turn Screen On if requested
        handleTurnScreenOnIntent(intent)

        initializeApp()
    }
    
    /**
     * Covers an intent delivered to the running instance, for example when HOME is pressed while
     * this activity is already the home app. Only the screen-on flag is applied; nothing is
     * re-initialized.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleTurnScreenOnIntent(intent)
    }
    
    /**
     * Adds FLAG_TURN_SCREEN_ON only when the extra is true. A null intent or a missing extra
     * leaves the window unchanged, and this method never clears the flag.
     */
    private fun handleTurnScreenOnIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("turn_screen_on", false) == true) {
            Log.d("KioskApp", "Turn screen on requested")
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }
    
    /**
     * One-time setup in a fixed order: window and managers, then logging, settings, back handling,
     * services, receivers and finally the Compose content. hideSystemUI and muteAllSounds run
     * before appLoggingManager exists, so they must keep logging through Log only. The receivers
     * are registered after it exists because they use it.
     */
    private fun initializeApp() {
        // Set singleton instance
        instance = this
        Log.d("MainActivity", "Singleton instance set: $this")

        // Set maximum brightness at launch
        window.attributes = window.attributes.apply {
            // A brightness of 1.0 is the window maximum and overrides system brightness while this
            // window is in front. onResume sets it again.
            screenBrightness = 1.0f
        }

        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // dpm and adminName are assigned before hideSystemUI because that method goes on to apply
        // device owner restrictions through them.
        adminName = ComponentName(this, KioskDeviceAdminReceiver::class.java)

        // Called before setContent, so the window is already edge-to-edge with hidden bars when
        // the content is attached.
        hideSystemUI()
        
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        // Only created here, not acquired. handleScreenWakeUp acquires it with a timeout, so it
        // releases itself even if no explicit release happens.
        @Suppress("DEPRECATION")
        wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK,
            "KioskApp:KeepScreenOn"
        )

        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on rather than only keep
        // it on.
        wakeUpLock = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "KioskApp:WakeUpScreen"
        )
        
        // Initialize AudioManager and mute all sounds
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Runs once at start. onResume repeats it through enforceAudioSilence on every normal
        // resume.
        muteAllSounds()
        
        // Initialize DeviceInfoCollector
        deviceInfoCollector = DeviceInfoCollector(this)
        
        // Initialize logging system
        appLoggingManager = AppLoggingManager.getInstance(this)
        appLoggingManager.logEvent("STARTUP", "KioskApp MainActivity started - Android ${Build.VERSION.SDK_INT}")
        // Writes the full collectDeviceInfo result into the app log on every start.
        appLoggingManager.logEvent("STARTUP", "Device info: ${deviceInfoCollector.collectDeviceInfo()}")
        appLoggingManager.logEvent("STARTUP", "ADB command: ${appLoggingManager.getAdbExtractionCommand()}")
        
        // Initialize SettingsManager and auto-enable kiosk mode if not already set
        val settingsManager = SettingsManager(this)
        // The stored kiosk flag is forced on at each launch, so back handling and key blocking
        // read true afterwards unless something later stores false.
        if (!settingsManager.isKioskModeEnabled()) {
            Log.d("KioskApp", "Auto-enabling kiosk mode on app start")
            settingsManager.setKioskModeEnabled(true)
        }
        
        // Initialize OnBackPressedCallback to handle back presses
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            // Reads the setting on every press instead of caching it, so a change stored elsewhere
            // applies to the next press. In kiosk mode the press is consumed simply by doing
            // nothing.
            override fun handleOnBackPressed() {
                val isKioskModeEnabled = SettingsManager(this@MainActivity).isKioskModeEnabled()
                
                Log.d("KioskApp", "OnBackPressedCallback: kiosk mode = $isKioskModeEnabled")
                
                if (!isKioskModeEnabled) {
                    Log.d("KioskApp", "Back button pressed - allowing exit (kiosk mode disabled)")
                    finish() // Exit the app
                } else {
                    // App in kiosk mode - consume the back press
                    Log.d("KioskApp", "Back button pressed - blocked (kiosk mode enabled)")
                }
                
            }
        }
        // Registered with this activity as the lifecycle owner, so the dispatcher uses the
        // callback only while the activity is at least started and drops it on destroy.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        Log.d("KioskApp", "Initial kiosk mode state: ${settingsManager.isKioskModeEnabled()}")

        // Start screen schedule monitoring service
        try {
            // Starting the service and cancelling the periodic worker share one try. If starting
            // the service throws, the worker is not cancelled and the failure is only logged.
            ScreenScheduleService.startService(this)

            // Cancel old WorkManager-based scheduling if present
            ScreenScheduleWorker.cancelPeriodicWork(this)

            Log.d("KioskApp", "ScreenScheduleService started successfully (Worker cancelled)")
        } catch (e: Exception) {
            Log.e("KioskApp", "Failed to start ScreenScheduleService", e)
        }

        val screenFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        // Registered with the activity context and unregistered in onDestroy. The receiver applies
        // its own battery and schedule checks per broadcast.
        registerReceiver(screenReceiver, screenFilter)

        // Register video ready broadcast receiver
        val videoReadyFilter = IntentFilter("pl.jalvirel.kioskapp.VIDEO_READY")
        // The matching unregister for this local broadcast receiver is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(videoReadyReceiver, videoReadyFilter)

        // Android 15 specific monitoring and diagnostics
        setupAndroid15Monitoring()

        // videoRefreshTrigger is read inside this lambda, so Compose tracks it and recomposes
        // KioskApp whenever refreshVideoPlayer increments it.
        setContent {
            KioskApp(
                deviceInfoCollector = deviceInfoCollector,
                refreshTrigger = videoRefreshTrigger
            )
        }
    }


    /**
     * Runs on every return to the foreground. In Wi-Fi settings mode it only decides whether to
     * restore. Otherwise it reapplies brightness, audio, device owner policy, wake-up handling and
     * hidden bars, then enters lock task after a delay.
     */
    override fun onResume() {
        super.onResume()

        Log.d("KioskApp", "📱 onResume() called - state: $kioskModeState, wifiSettingsJustOpened: $wifiSettingsJustOpened, lifecycle: ${lifecycle.currentState}")
        appLoggingManager.logEvent("LIFECYCLE", "onResume called - kioskMode: $kioskModeState, wifiJustOpened: $wifiSettingsJustOpened")

        // TEMPORARILY_DISABLED with the flag false means the user came back from Settings, so
        // kiosk mode is restored and the rest is skipped. With the flag true, this is the resume
        // right after access was granted, so the method only arranges for the flag to clear.
        if (kioskModeState == KioskModeState.TEMPORARILY_DISABLED) {
            Log.d("KioskApp", "⏸️ Kiosk mode temporarily disabled - handling WiFi Settings Mode (wifiSettingsJustOpened: $wifiSettingsJustOpened)")

            if (!wifiSettingsJustOpened) {
                Log.d("KioskApp", "🔄 Returning from external activity - restoring kiosk mode")
                // restoreKioskMode hides the bars, puts back the launcher and starts lock task
                // itself, so the early return keeps the normal setup from running as well.
                restoreKioskMode("returned from external activity")
                return
            } else {
                Log.d("KioskApp", "⏸️ Settings just opened - not restoring yet")

                // Enable auto-restore after 3 seconds to allow Settings to fully open
                Handler(Looper.getMainLooper()).postDelayed({
                    // Clearing the flag makes the next onResume in Settings mode, such as the
                    // return from Settings, restore kiosk mode. A resume inside these 3 seconds
                    // still leaves it off.
                    wifiSettingsJustOpened = false
                    Log.d("KioskApp", "✅ Settings fully opened - auto-restore enabled")
                }, 3000)
                return
            }
        }

        // Set maximum brightness when app becomes active
        window.attributes = window.attributes.apply {
            // Reached only on a normal resume, after the Settings check, so brightness is not
            // forced while Settings mode is in effect.
            screenBrightness = 1.0f
        }

        // Enforce audio mute every time the app becomes active
        enforceAudioSilence()

        // Setup complete Device Owner capabilities
        if (dpm.isDeviceOwnerApp(packageName)) {
            // Order inside this device owner block: permissions, keyguard, power menu setting,
            // install restriction, HOME preference, then lock task packages. The package list is
            // therefore in place before the delayed setKioskMode below runs.
            grantDeviceOwnerPermissions()

            // Keyguard stays disabled from here on. Only the auto-lock path turns it back on, just
            // before calling lockNow.
            dpm.setKeyguardDisabled(adminName, true)
            
            // Restrict power menu options (optional - depending on device support)
            try {
                // The global setting is written by name. Any failure, including the setting not
                // being supported, is logged as a warning and ignored.
                dpm.setGlobalSetting(adminName, "power_menu_locked_show_content", "0")
            } catch (e: Exception) {
                Log.w("KioskApp", "Could not limit power menu", e)
            }
            
            // Apply security settings (Global User Restrictions)
            try {
                // Blokuje instalację aplikacji z nieznanych źródeł (ważne dla bezpieczeństwa)
                dpm.addUserRestriction(adminName, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
            } catch (e: Exception) {
                Log.e("KioskApp", "Failed to apply security settings", e)
            }
            
            // Set up persistent preferred launcher
            setupPersistentLauncher()
            
            // Ensure lock task mode is active (set packages first)
            ensureLockTaskPackages()
        }
        
        // Handle device wake-up
        handleScreenWakeUp()
        
        // Hide system UI after all initialization
        hideSystemUI()
        
        // Android version-specific delay for kiosk mode startup
        val kioskStartDelay = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) 800L else 300L
        
        // Use main handler for kiosk mode to avoid timer conflicts
        Handler(Looper.getMainLooper()).postDelayed({
            // The delay is 800 ms on API 35 and later and 300 ms before that, giving the resume
            // time to settle before startLockTask. The check skips the call if the activity
            // started finishing during the wait.
            if (!isFinishing && !isDestroyed) {
                // setKioskMode returns early when not device owner or when lock task is already
                // active, so repeated resumes do not start lock task twice.
                setKioskMode(true, "onResume completed")
            }
        }, kioskStartDelay)
    }
    
    /**
     * Makes this activity the persistent handler for HOME with the default category, so the home
     * action returns here without a chooser. removePersistentLauncher undoes it for the Settings
     * path.
     */
    private fun setupPersistentLauncher() {
        try {
            // Set as preferred home app
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_MAIN)
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            
            dpm.addPersistentPreferredActivity(
                adminName,
                filter,
                ComponentName(packageName, MainActivity::class.java.name)
            )
            
            Log.d("KioskApp", "✅ Set as preferred home app")
        } catch (e: Exception) {
            Log.e("KioskApp", "Error setting persistent launcher", e)
        }
    }

    private fun removePersistentLauncher() {
        // clearPackagePersistentPreferredActivities removes every persistent preference this
        // package set, not only HOME, and restoreKioskMode has to add HOME back.
        try {
            // Clear persistent preferred home app to allow Settings to stay open
            dpm.clearPackagePersistentPreferredActivities(adminName, packageName)
            Log.d("KioskApp", "🔓 Removed persistent home app preference - Settings can now stay open")
        } catch (e: Exception) {
            Log.e("KioskApp", "Error removing persistent launcher", e)
        }
    }
    
    /**
     * When this package is missing, the whole list is replaced by this package alone, so any other
     * allowed package is dropped at the same time. When the package is already listed, nothing
     * changes.
     */
    private fun ensureLockTaskPackages() {
        val currentPackages = dpm.getLockTaskPackages(adminName)
        if (!currentPackages.contains(packageName)) {
            Log.d("KioskApp", "Adding $packageName to lock task packages")
            dpm.setLockTaskPackages(adminName, arrayOf(packageName))
        }
    }

    /**
     * Dodaje Settings do lock task packages - pozwala Settings być open w lock task mode
     */
    private fun allowSettingsInLockTask() {
        try {
            dpm.setLockTaskPackages(adminName, arrayOf(
                packageName,
                "com.android.settings"
            ))
            Log.d("KioskApp", "🔓 Added Settings to lock task packages - multi-app kiosk mode")
        } catch (e: Exception) {
            Log.e("KioskApp", "Error adding Settings to lock task packages", e)
        }
    }

    /**
     * Czyści lock task packages
     */
    private fun clearLockTaskPackages() {
        // An empty list means no package may start lock task. ensureLockTaskPackages must run
        // again before startLockTask, and restoreKioskMode does that.
        try {
            dpm.setLockTaskPackages(adminName, arrayOf())
            Log.d("KioskApp", "🔓 Cleared lock task packages - other apps can now run")
        } catch (e: Exception) {
            Log.e("KioskApp", "Error clearing lock task packages", e)
        }
    }

    /**
     * Acquires the dim lock only when it is not held, so a resume inside the 10-minute window does
     * not extend it. Outside the schedule the lock lasts 35 seconds and the auto-lock fires at 30,
     * and the auto-lock job releases the lock before calling lockNow.
     */
    private fun handleScreenWakeUp() {
        try {
            val settingsManager = SettingsManager(this)
            // If the schedule check throws, the result is true, so a broken schedule keeps the
            // screen on for 10 minutes rather than locking it.
            val shouldBeActive = shouldScreenBeActive(settingsManager)

            wakeLock?.let { lock ->
                if (!lock.isHeld) {
                    if (shouldBeActive) {
                        // During active schedule: 10 minutes wake lock
                        lock.acquire(600000L)
                        Log.d("KioskApp", "WakeLock acquired for 10 minutes")
                    } else {
                        // Outside schedule: 35 seconds to allow auto-lock after 30s
                        lock.acquire(35000L)
                        Log.d("KioskApp", "WakeLock acquired for 35 seconds (will auto-lock)")
                        // Reached only outside the schedule and only when the lock was free, so a
                        // lock that is still held also skips the auto-lock.
                        scheduleAutoLockOutsideSchedule()
                    }
                }
            }

            // Show over lock screen and turn the screen on
            window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        } catch (e: Exception) {
            Log.e("KioskApp", "Error in handleScreenWakeUp", e)
        }
    }
    
    
    /**
     * Reads kiosk mode from settings on each key press. Power is always consumed whatever the
     * setting. Home, menu, volume and back are consumed only in kiosk mode, and every other key
     * gets default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        val isKioskModeEnabled = SettingsManager(this).isKioskModeEnabled()

        
        when (keyCode) {
            // Navigation buttons: blocked only in kiosk mode
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_MENU -> {
                if (isKioskModeEnabled) {
                    Log.d("KioskApp", "Navigation button pressed - consuming event (kiosk mode)")
                    return true // Block navigation buttons only in kiosk mode
                }
                // Allow normal behavior when kiosk mode disabled
                return super.onKeyDown(keyCode, event)
            }

            KeyEvent.KEYCODE_POWER -> {
                Log.d("KioskApp", "Power button pressed - consuming event")
                appLoggingManager.logEvent("KIOSK", "Power button pressed and blocked")
                return true // Zawsze blokuj przycisk power
            }

            // BLOKUJ TYLKO W KIOSK MODE (volume/mute buttons)
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> {
                if (isKioskModeEnabled) {
                    Log.d("KioskApp", "Volume button pressed - consuming event (kiosk mode)")
                    return true // Block volume buttons only in kiosk mode
                }
                // Allow normal behavior when kiosk mode disabled
                return super.onKeyDown(keyCode, event)
            }

            KeyEvent.KEYCODE_BACK -> {
                if (isKioskModeEnabled) {
                    Log.d("KioskApp", "Back button pressed - consuming event (kiosk mode)")
                    return true // Consume event in kiosk mode
                }
                // Allow normal behavior when kiosk mode disabled
                Log.d("KioskApp", "Back button pressed - allowing exit (kiosk mode disabled)")
                return super.onKeyDown(keyCode, event)
            }
        }
        
        // Default behavior for other keys
        return super.onKeyDown(keyCode, event)
    }
    
    /**
     * Runs on each screen-off broadcast. It does nothing further when the battery protection flag
     * in the screen_state preferences is set or when the schedule says the screen should be off.
     * Otherwise it replaces any pending timer with a new 2-second one.
     */
    private fun scheduleWakeUp() {
        try {
            // Don't schedule wake up if screen off due to battery protection
            val sharedPrefs = getSharedPreferences("screen_state", Context.MODE_PRIVATE)
            val isBatteryProtectionWakeLock = sharedPrefs.getBoolean("battery_protection_active", false)

            // Also cancels a pending wake-up, so a timer started before battery protection was set
            // does not wake the screen.
            if (isBatteryProtectionWakeLock) {
                Log.d("KioskApp", "🔋 Screen off due to battery protection - NOT scheduling wake up")
                cancelWakeUp()
                return
            }

            // Check if screen should be active according to schedule
            val settingsManager = SettingsManager(this)
            if (!shouldScreenBeActive(settingsManager)) {
                Log.d("KioskApp", "Screen should not be active according to schedule - not waking up")
                return
            }
            
            // Cancel any existing timer
            cancelWakeUp()
            
            // Schedule wake up after 2 seconds
            wakeTimer = Timer("WakeUpTimer").apply {
                // The TimerTask runs on the Timer's own thread, and runOnUiThread moves
                // wakeUpScreen onto the main thread, where window flags must be changed.
                schedule(object : TimerTask() {
                    override fun run() {

                        runOnUiThread {
                            wakeUpScreen()
                        }
                    }
                }, 2000L) // 2 seconds
            }
            
            Log.d("KioskApp", "Wake up timer scheduled for 2 seconds")
        } catch (e: Exception) {
            Log.e("KioskApp", "Error scheduling wake up", e)
        }
    }
    
    /**
     * Trims both schedule strings to their first five characters, so "08:30:00" becomes "08:30"
     * and shorter strings pass through unchanged. An exception from the settings reads or the
     * schedule check returns true.
     */
    private fun shouldScreenBeActive(settingsManager: SettingsManager): Boolean {
        return try {
            var startTime = settingsManager.getBrightnessScheduleStart()
            var endTime = settingsManager.getBrightnessScheduleEnd()

            // Keep only the "HH:mm" part
            if (startTime.length > 5) {
                startTime = startTime.substring(0, 5)
            }
            if (endTime.length > 5) {
                endTime = endTime.substring(0, 5)
            }
            
            val currentTime = LocalTime.now()
            // The same schedule rule as the schedule service and worker use
            val shouldBeActive = ScreenScheduleService.isWithinSchedule(startTime, endTime, currentTime)

            Log.d("KioskApp", "Schedule check: $startTime-$endTime, current: $currentTime, should be active: $shouldBeActive")

            shouldBeActive
        } catch (e: Exception) {
            Log.e("KioskApp", "Error checking schedule", e)
            true // Default to active if error
        }
    }
    
    private fun cancelWakeUp() {
        try {
            // With no timer pending this only logs. Timer.cancel discards the scheduled task, so
            // the 2-second wake-up no longer runs.
            wakeTimer?.cancel()
            wakeTimer = null
            Log.d("KioskApp", "Wake up timer canceled")
        } catch (e: Exception) {
            Log.e("KioskApp", "Error canceling wake up", e)
        }
    }
    
    /**
     * Combines several wake-up means: window flags, a keyguard dismiss request, a 5-second bright
     * wake lock and, under device owner, disabling the keyguard. Each step has its own try, so one
     * failing step does not stop the others. The final isInteractive read only logs the outcome.
     */
    private fun wakeUpScreen() {
        try {
            Log.d("KioskApp", "Attempting to wake up screen with modern methods...")
            
            // Set window flags for showing over lock screen (WindowManager methods work on UI thread)
            runOnUiThread {
                try {
                            // Apply comprehensive wake-up flags
                    window.addFlags(
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    )
                    Log.d("KioskApp", "Window flags set for wake up")
                } catch (e: Exception) {
                    Log.e("KioskApp", "Error setting window flags", e)
                }
            }
            
            // Use KeyguardManager to dismiss keyguard
            try {
                val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                // With a null callback the dismiss request reports no result. Its effect shows
                // only in the later isInteractive log.
                keyguardManager.requestDismissKeyguard(this, null)
                Log.d("KioskApp", "KeyguardManager dismiss requested")
            } catch (e: Exception) {
                Log.e("KioskApp", "Error dismissing keyguard", e)
            }
            
            // Use WakeLock to turn on screen
            wakeUpLock?.let { wakeLock ->
                try {
                    // Wake locks are reference counted by default. Releasing first leaves a single
                    // hold with a fresh 5-second timeout instead of stacking holds.
                    if (wakeLock.isHeld) {
                        wakeLock.release()
                        Log.d("KioskApp", "Released existing wakeUpLock")
                    }
                    wakeLock.acquire(5000L) // 5 seconds
                    Log.d("KioskApp", "WakeUpLock acquired for 5 seconds")
                } catch (e: Exception) {
                    Log.e("KioskApp", "Error managing wakeUpLock", e)
                }
            } ?: Log.e("KioskApp", "WakeUpLock not initialized!")
            
            // For Device Owner apps: Try to use DevicePolicyManager keyguard methods
            
            if (dpm.isDeviceOwnerApp(packageName)) {
                try {
                    // Disable keyguard temporarily
                    dpm.setKeyguardDisabled(adminName, true)
                    Log.d("KioskApp", "Keyguard disabled via Device Owner")
                } catch (e: Exception) {
                    Log.e("KioskApp", "Error disabling keyguard via Device Owner", e)
                }
            }
            
            // Check if screen turned on successfully
            
                try {
                    val isScreenOn = powerManager.isInteractive
                    Log.d("KioskApp", "Screen interactive status after wake attempts: $isScreenOn")
                } catch (e: Exception) {
                    Log.e("KioskApp", "Error checking screen state", e)
                }
            
        } catch (e: Exception) {
            Log.e("KioskApp", "Error waking up screen", e)
        }
    }
    
    /**
     * super.onDestroy runs first. The cleanup after it is wrapped in one try, so an exception in
     * one step skips every step after it.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            appLoggingManager.logEvent("LIFECYCLE", "MainActivity onDestroy called")
            appLoggingManager.stopLogging()
            cancelWakeUp()

            // Cancel monitoring jobs
            autoLockJob?.cancel()
            lockTaskModeMonitorJob?.cancel()

            // Removes the pending debounced re-hide and the 15-minute auto-restore so neither runs
            // against a destroyed activity.
            mainHandler.removeCallbacks(hideSystemUIRunnable)
            autoRestoreRunnable?.let { autoRestoreHandler?.removeCallbacks(it) }
            // Identity comparison: instance is cleared only when it still points at this activity.
            if (instance === this) instance = null
            unregisterReceiver(screenReceiver)

            // Unregister video ready broadcast receiver
            LocalBroadcastManager.getInstance(this).unregisterReceiver(videoReadyReceiver)

            // Releases only held locks, because releasing a wake lock that is not held throws.
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                }
            }
            wakeUpLock?.let {
                if (it.isHeld) {
                    it.release()
                }
            }
        } catch (e: Exception) {
            Log.e("KioskApp", "Error in onDestroy", e)
        }
    }

    /**
     * Grants each runtime permission through device owner policy, so no prompt appears. Each grant
     * has its own try, so one refused permission does not stop the rest.
     */
    private fun grantDeviceOwnerPermissions() {
        try {
            
            Log.d("KioskApp", "Granting Device Owner permissions...")
            
            val permissions = arrayOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE
            )
            
            for (permission in permissions) {
                try {
                    dpm.setPermissionGrantState(
                        adminName,
                        packageName,
                        permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                    )
                    Log.d("KioskApp", "Granted permission: $permission")
                } catch (e: Exception) {
                    Log.e("KioskApp", "Failed to grant permission $permission", e)
                }
            }
        } catch (e: Exception) {
            Log.e("KioskApp", "Error granting Device Owner permissions", e)
        }
    }
    
    private fun muteAllSounds() {
        try {
            Log.d("KioskApp", "Muting all audio streams for kiosk mode")
            
            // Mute main audio streams
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            // Each stream is set to 0 with no flags, so no volume panel or sound appears. An
            // exception on any of these main streams skips every later step, including the ringer
            // mode.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0)
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0)
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0)
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0)
            
            // Mute additional audio streams for complete silence
            try {
                // DTMF and the accessibility stream each get their own try, so an exception on
                // them is logged and the remaining steps still run.
                audioManager.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0)
            } catch (_: Exception) {
                // DTMF stream might not be available on all devices
                Log.d("KioskApp", "DTMF stream not available")
            }
            
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, 0, 0)
            } catch (_: Exception) {
                // Accessibility stream might not be available on all devices
                Log.d("KioskApp", "Accessibility stream not available")
            }
            
            // Set ringer mode to silent
            audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
            
            Log.d("KioskApp", "All audio streams muted successfully")
        } catch (e: Exception) {
            Log.e("KioskApp", "Error muting audio streams", e)
        }
    }

    /**
     * Enforces complete audio silence by muting all volume streams.
     */
    private fun enforceAudioSilence() {
        // Same work as muteAllSounds. onResume calls it under this name.
        muteAllSounds()
    }

    /**
     * When lock task is not active, it first makes sure this package is on the lock task list, so
     * a device owner can pin without a user prompt, then calls startLockTask and marks the state
     * ACTIVE. When lock task is already active, kioskModeState keeps its current value.
     */
    private fun setKioskMode(enable: Boolean, reason: String = "") {
        Log.d("KioskApp", "setKioskMode: enable=$enable, reason='$reason'")

        // Without device owner rights nothing changes, including kioskModeState.
        if (!dpm.isDeviceOwnerApp(packageName)) {
            Log.w("KioskApp", "Not Device Owner - cannot control lock task")
            return
        }

        try {
            if (enable) {
                // ENABLE KIOSK MODE
                if (!isInLockTaskMode()) {
                    // Ensure packages are set
                    val packages = dpm.getLockTaskPackages(adminName)
                    // The list is replaced by this package alone, which also drops any other
                    // package allowed earlier.
                    if (!packages.contains(packageName)) {
                        dpm.setLockTaskPackages(adminName, arrayOf(packageName))
                        Log.d("KioskApp", "Set lock task packages: $packageName")
                    }

                    // Start lock task
                    startLockTask()
                    kioskModeState = KioskModeState.ACTIVE
                    Log.d("KioskApp", "✅ Kiosk mode ENABLED: $reason")
                } else {
                    Log.d("KioskApp", "Kiosk mode already active")
                }
            } else {
                // DISABLE KIOSK MODE
                if (isInLockTaskMode()) {
                    stopLockTask()
                    kioskModeState = KioskModeState.TEMPORARILY_DISABLED
                    Log.d("KioskApp", "🔓 Kiosk mode DISABLED: $reason")
                } else {
                    Log.d("KioskApp", "Kiosk mode already disabled")
                    kioskModeState = KioskModeState.TEMPORARILY_DISABLED
                }
            }
        } catch (e: Exception) {
            Log.e("KioskApp", "Error setting kiosk mode (enable=$enable)", e)
        }
    }

    //  Tymczasowo pokazuje system UI bars (tylko dla Settings)
    fun temporaryShowSystemUI() {
        Log.d("KioskApp", "Temporarily showing system UI for settings")
        // showSystemUI also re-enables the status bar under device owner. It stays enabled until
        // hideSystemUI runs again, for example on the next resume.
        showSystemUI()
    }

    //  Unified - pozwala na otwarcie Settings w kiosk mode
    fun enableWifiSettingsAccess() {
        // Steps in order: leave lock task, drop the HOME preference and the lock task package
        // list, set wifiSettingsJustOpened, show the bars, stop the monitor and arm the 15-minute
        // restore. restoreKioskMode undoes each of these steps.
        Log.d("KioskApp", "🔓 Enabling WiFi Settings access")


        if (!dpm.isDeviceOwnerApp(packageName)) {
            Log.w("KioskApp", "Not Device Owner - cannot modify kiosk mode")
            return
        }

        try {
            // Disable lock task mode
            if (isInLockTaskMode()) {
                Log.d("KioskApp", "🔓 Disabling lock task mode for WiFi Settings access")
                stopLockTask()
                kioskModeState = KioskModeState.TEMPORARILY_DISABLED
            }

            // Usuń persistent launcher preference (pozwala Settings pozostać otwarte)
            removePersistentLauncher()

            // Clear lock task packages so other apps can run
            clearLockTaskPackages()

            // Ustaw flagę że Settings mode właśnie się aktywował
            wifiSettingsJustOpened = true

            // Show system UI
            showSystemUI()

            // Cancel lock task monitoring
            lockTaskModeMonitorJob?.cancel()

            // Schedule auto-restore in 15 minutes
            scheduleAutoRestore()

            // Show toast notification
            Toast.makeText(this,
                "Tryb WiFi Settings aktywny. Masz 15 minut.\nPo powrocie kiosk przywróci się automatycznie.",
                Toast.LENGTH_LONG).show()

            Log.d("KioskApp", "✅ Lock task disabled - Settings can now be opened")
        } catch (e: Exception) {
            Log.e("KioskApp", "Failed to enable WiFi settings access", e)
        }
    }

    /**
     * Schedule auto-restore after 15 minutes
     */
    private fun scheduleAutoRestore() {
        // Cancel existing timer if any
        autoRestoreHandler?.removeCallbacks(autoRestoreRunnable ?: Runnable { })

        // Create new handler and runnable
        autoRestoreHandler = Handler(Looper.getMainLooper())
        // The runnable calls restoreKioskMode, which clears both auto-restore fields, so a fired
        // timer leaves nothing to remove later.
        autoRestoreRunnable = Runnable {
            Log.d("KioskApp", "⏰ Auto-restore timer triggered (15 min)")
            restoreKioskMode("auto-restore timer expired")
        }

        // Schedule after 15 minutes (900000 ms)
        autoRestoreHandler?.postDelayed(autoRestoreRunnable!!, 900000)

        // 900000 ms is 15 × 60 × 1000. The timer keeps counting if the user returns earlier, until
        // restoreKioskMode removes it.
        Log.d("KioskApp", "⏰ Auto-restore timer set for 15 minutes")
    }

    /**
     * Unified restore method for all kiosk mode restoration scenarios
     * Restores from Settings to FULL LOCKED kiosk mode
     */
    private fun restoreKioskMode(reason: String) {
        // Order matters. The timer and flag are cleared first. The lock task list and HOME
        // preference are put back before the bars are hidden. startLockTask waits 500 ms, and the
        // monitor restarts 5 seconds after that. Callers are onResume on return from Settings, the
        // auto-restore timer and restoreSingleAppKioskMode.
        Log.d("KioskApp", "🔒 Restoring kiosk mode: $reason")

        try {
            // Cancel auto-restore timer
            autoRestoreHandler?.removeCallbacks(autoRestoreRunnable ?: Runnable { })
            // Nulling both fields lets a later scheduleAutoRestore create a fresh pair and makes
            // the removal in onDestroy do nothing.
            autoRestoreHandler = null
            autoRestoreRunnable = null
            Log.d("KioskApp", "✅ Auto-restore timer cancelled")

            wifiSettingsJustOpened = false

            // Ensure lock task packages
            ensureLockTaskPackages()

            // Setup persistent launcher (enables FULL LOCK)
            setupPersistentLauncher()

            // Hide system UI
            hideSystemUI()

            // Start with delay to ensure launcher setup completes
            Handler(Looper.getMainLooper()).postDelayed({
                // setKioskMode sets kioskModeState back to ACTIVE only if it actually has to start
                // lock task here.
                setKioskMode(true, reason)

                // Resume lock task monitoring after settling
                Handler(Looper.getMainLooper()).postDelayed({
                    // Started on every restore at any API level, whereas setupAndroid15Monitoring
                    // starts the monitor at launch only on API 35 and later.
                    monitorLockTaskMode()
                    Log.d("KioskApp", "✅ Lock task monitoring resumed")
                }, 5000)
            }, 500)

            Log.d("KioskApp", "✅ Kiosk mode restore initiated")
        } catch (e: Exception) {
            Log.e("KioskApp", "Failed to restore kiosk mode", e)
        }
    }

    /**
     * LEGACY METHOD - delegates to restoreKioskMode()
     */
    @Deprecated("Use restoreKioskMode() instead", ReplaceWith("restoreKioskMode(reason)"))
    fun restoreSingleAppKioskMode() {
        // Public wrapper that runs the same restore with a fixed reason string.
        restoreKioskMode("legacy call from restoreSingleAppKioskMode")
    }

    /**
     * Turns off decor fitting so content draws behind the bars, hides the bars through
     * WindowInsetsControllerCompat, then applies the device owner restrictions. It runs at start,
     * on each resume, on restore and from the debounced listeners, so the restriction step repeats
     * each time.
     */
    private fun hideSystemUI() {
        try {
            Log.d("KioskApp", "Hiding system UI bars (Android ${Build.VERSION.SDK_INT})...")

            // Modern approach - Unified API for Android 11+ and backward compatibility
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
            
            // Hide all system bars using modern API (Android 11+ and backward compatibility)
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
            windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
            
            // Set behavior for when system bars appear
            windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
            
            Log.d("KioskApp", "Modern WindowInsetsController applied")

            // Android 15 specific enhancements
            enforceKioskRestrictionsForAndroid15()

        } catch (e: Exception) {
            Log.e("KioskApp", "Failed to hide system UI", e)
        }
    }

    /**
     * Enforce kiosk mode restrictions specifically for new Android versions
     * Applies additional UserManager restrictions for better kiosk experience
     */
    private fun enforceKioskRestrictionsForAndroid15() {
        // Under device owner, the status bar, volume and safe boot restrictions apply on every API
        // level. Only the inner block is limited to API 35 and later.
        if (dpm.isDeviceOwnerApp(packageName)) {
            try {
                Log.d("KioskApp", "Applying enhanced kiosk restrictions for Android ${Build.VERSION.SDK_INT}")

                // Hide status bar using Device Owner privileges
                dpm.setStatusBarDisabled(adminName, true)
                Log.d("KioskApp", "Status bar disabled via Device Owner")

                // Add user restrictions for better kiosk experience (must be under DO)
                dpm.addUserRestriction(adminName, UserManager.DISALLOW_ADJUST_VOLUME)
                dpm.addUserRestriction(adminName, UserManager.DISALLOW_SAFE_BOOT)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    // Advanced Android 15 restrictions (must be under DO)
                    try {
                        // These calls share one try, so if the date/time restriction throws, the
                        // error dialog restriction and Do Not Disturb are skipped.
                        dpm.addUserRestriction(adminName, UserManager.DISALLOW_CONFIG_DATE_TIME)
                        dpm.addUserRestriction(adminName, UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS)

                        // Enable Do Not Disturb mode to hide notification icons
                        enableDoNotDisturbMode()

                        Log.d("KioskApp", "Android 15+ specific restrictions applied")
                    } catch (e: Exception) {
                        Log.w("KioskApp", "Some Android 15+ restrictions failed", e)
                    }
                }

                Log.d("KioskApp", "Device Owner kiosk restrictions applied successfully")
            } catch (e: Exception) {
                Log.e("KioskApp", "Failed to apply Device Owner restrictions", e)
            }
        }
    }
    
    /**
     * Reverses the decor and bar changes of hideSystemUI and re-enables the status bar. The user
     * restrictions and Do Not Disturb stay in place.
     */
    private fun showSystemUI() {
        try {
            Log.d("KioskApp", "Restoring system UI bars...")
            
            // Restore modern system UI
            WindowCompat.setDecorFitsSystemWindows(window, true)
            val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
            
            Log.d("KioskApp", "Modern system UI restored")

            // Restore status bar via Device Owner (if needed)
            if (dpm.isDeviceOwnerApp(packageName)) {
                dpm.setStatusBarDisabled(adminName, false)
                Log.d("KioskApp", "Status bar restored via Device Owner")
            }
            
        } catch (e: Exception) {
            Log.e("KioskApp", "Failed to restore system UI", e)
        }
    }
    
    /**
     * Any lock task state other than NONE counts, including plain screen pinning. On an error it
     * returns false, which makes setKioskMode try startLockTask.
     */
    private fun isInLockTaskMode(): Boolean {
        return try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        } catch (e: Exception) {
            Log.e("KioskApp", "Error checking lock task mode", e)
            false // Default to false if can't determine
        }
    }
    
    
    /**
     * Called only from handleScreenWakeUp outside the schedule. After 30 seconds it releases the
     * dim wake lock, re-enables the keyguard, locks the device and sends the screen deactivated
     * broadcast that the receiver in LocalVideoPlayer also filters on.
     */
    private fun scheduleAutoLockOutsideSchedule() {
        autoLockJob?.cancel()

        Log.d("KioskApp", "Scheduling auto-lock in 30 seconds (outside schedule)")

        autoLockJob = mainScope.launch {
            // delay suspends instead of blocking the main thread, and cancelling autoLockJob
            // during it stops the lock.
            delay(30000L) // 30 seconds

            if (!isFinishing && !isDestroyed) {
                Log.d("KioskApp", "Auto-lock triggered - locking screen (outside schedule)")

                try {
                    // Release wake lock first
                    wakeLock?.let {
                        if (it.isHeld) {
                            it.release()
                            Log.d("KioskApp", "WakeLock released for auto-lock")
                        }
                    }

                    if (dpm.isDeviceOwnerApp(packageName)) {
                        // Re-enable keyguard before locking
                        dpm.setKeyguardDisabled(adminName, false)

                        // Lock the screen
                        dpm.lockNow()
                        Log.d("KioskApp", "Screen locked via Device Owner (auto-lock)")

                        // Send broadcast to notify that screen deactivated (for battery protection wake lock)
                        val deactivateIntent = Intent("pl.jalvirel.kioskapp.SCREEN_DEACTIVATED")
                        // Sent only on the device owner branch. Without device owner rights
                        // neither the lock nor the broadcast happens.
                        sendBroadcast(deactivateIntent)
                        Log.d("KioskApp", "SCREEN_DEACTIVATED broadcast sent (auto-lock)")
                    } else {
                        Log.w("KioskApp", "Not Device Owner - cannot auto-lock screen")
                    }
                } catch (e: Exception) {
                    Log.e("KioskApp", "Error in auto-lock", e)
                }
            } else {
                Log.d("KioskApp", "Activity finishing/destroyed - canceling auto-lock")
            }
        }
    }

    @Deprecated("Use setKioskMode(true, reason) instead", ReplaceWith("setKioskMode(true, reason)"))
    private fun startKioskModeIfReady() {
        if (!dpm.isDeviceOwnerApp(packageName)) {
            Log.w("KioskApp", "Not a Device Owner - cannot start kiosk mode")
            return
        }
        
        Log.d("KioskApp", "Scheduling kiosk mode start with Android version-specific delay")
        Log.d("KioskApp", "Current lock task mode status: ${if (isInLockTaskMode()) "ACTIVE" else "INACTIVE"}")
        Log.d("KioskApp", "Device owner status: ${dpm.isDeviceOwnerApp(packageName)}")
        Log.d("KioskApp", "Activity state: finishing=$isFinishing, destroyed=$isDestroyed, lifecycle=${lifecycle.currentState}")
        
        // Android version-specific startup delay
        val startDelay = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) 800L else 300L
        
        Handler(Looper.getMainLooper()).postDelayed({
            // Simplified safety checks - less strict but still safe
            if (!isFinishing && !isDestroyed) {
                // Only check lifecycle for Android 15+, others get more leniency
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        performLockTaskStart()
                    } else {
                        Log.w("KioskApp", "Android 15+: Activity not fully resumed - scheduling retry")
                        retryKioskModeStart(1)
                    }
                } else {
                    // For Android < 15, just check basic state (more permissive)
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        performLockTaskStart()
                    } else {
                        Log.w("KioskApp", "Activity not resumed - canceling kiosk mode (state: ${lifecycle.currentState})")
                        // Don't retry for older versions
                    }
                }
            } else {
                Log.w("KioskApp", "Activity finishing/destroyed - canceling kiosk mode")
            }
        }, startDelay)
    }
    
    @Deprecated("Use setKioskMode(true, reason) instead", ReplaceWith("setKioskMode(true, reason)"))
    private fun performLockTaskStart() {
        try {
            startLockTask()
            Log.d("KioskApp", "✅ Kiosk mode started successfully")
            appLoggingManager.logEvent("KIOSK", "Lock task mode started successfully")

            // Verify lock task mode after Android 15 transitions
            Handler(Looper.getMainLooper()).postDelayed({
                if (isInLockTaskMode()) {
                    Log.d("KioskApp", "✅ Confirmed: Device is in lock task mode")
                } else {
                    Log.w("KioskApp", "⚠️ Warning: startLockTask() called but verification failed")
                    // If Android 15 fails, try one more time
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        retryKioskModeStart(1)
                    }
                }
            }, 200) // Short delay for verification

        } catch (e: Exception) {
            Log.e("KioskApp", "❌ Failed to start kiosk mode", e)
            appLoggingManager.logError("KIOSK", "Failed to start lock task mode", e)
            // Try again if failed
            retryKioskModeStart(1)
        }
    }
    
    @Deprecated("Use setKioskMode(true, reason) instead", ReplaceWith("setKioskMode(true, reason)"))
    private fun retryKioskModeStart(attemptNumber: Int) {
        if (attemptNumber > 3) {
            Log.e("KioskApp", "❌ Failed to start kiosk mode after 3 attempts - giving up")
            return
        }
        
        Log.d("KioskApp", "Scheduling kiosk mode retry attempt $attemptNumber")

        // Conservative retry delays to prevent infinite loops
        val retryDelay = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> attemptNumber * 2000L  // 2,4,6 seconds for Android 15
            else -> attemptNumber * 1000L  // 1,2,3 seconds for older versions
        }
        
        Handler(Looper.getMainLooper()).postDelayed({
            // Enhanced safety checks to prevent lifecycle errors
            if (!isFinishing && !isDestroyed) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    try {
                        startLockTask()
                        Log.d("KioskApp", "✅ Kiosk mode started successfully (retry $attemptNumber)")

                        // Verify the retry was successful
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (isInLockTaskMode()) {
                                Log.d("KioskApp", "✅ Confirmed: Device is in lock task mode (retry $attemptNumber)")
                            } else {
                                Log.w("KioskApp", "⚠️ Retry $attemptNumber verification failed")
                                if (attemptNumber < 3) {
                                    retryKioskModeStart(attemptNumber + 1)
                                }
                            }
                        }, 300)

                    } catch (e: Exception) {
                        Log.e("KioskApp", "❌ Failed to start kiosk mode (retry $attemptNumber)", e)
                        // Retry again if failed (will stop after 3 attempts)
                        if (attemptNumber < 3) {
                            retryKioskModeStart(attemptNumber + 1)
                        }
                    }
                } else {
                    Log.w("KioskApp", "Activity not resumed during retry $attemptNumber - trying again")
                    // Activity pausing/resuming - try again later instead of canceling immediately
                    retryKioskModeStart(attemptNumber + 1)
                }
            } else {
                Log.w("KioskApp", "Activity finishing/destroyed - canceling retry $attemptNumber")
                // Don't retry if activity is finishing/destroyed
            }
        }, retryDelay)
    }

    /**
     * Enable Do Not Disturb mode to hide notification icons
     * Uses NotificationManager for DND mode
     */
    private fun enableDoNotDisturbMode() {
        // Sets a policy with no priority categories or senders, then the NONE interruption filter.
        // setNotificationPolicy throws a SecurityException without notification policy access, and
        // that or any other failure is logged as a warning.
        try {
            Log.d("KioskApp", "Enabling Do Not Disturb mode to hide notification icons")

            if (dpm.isDeviceOwnerApp(packageName)) {
                // Use NotificationManager for Do Not Disturb mode
                // Check if we have notification policy access first
                try {
                    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    if (nm.isNotificationPolicyAccessGranted || dpm.isDeviceOwnerApp(packageName)) {
                        // Create policy for complete DND mode - no notifications allowed
                        val policy = NotificationManager.Policy(
                            0, // priorityCategories - 0 means no priority categories allowed
                            0, // priorityCallSenders - 0 means no priority call senders  
                            0  // priorityMessageSenders - 0 means no priority message senders
                        )
                        
                        // Set the policy and enable DND mode
                        nm.setNotificationPolicy(policy)
                        // The NONE filter suppresses all notifications, which is stricter than the
                        // empty priority policy alone.
                        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
                        
                        Log.d("KioskApp", "Do Not Disturb mode enabled - notification icons should be hidden")
                    } else {
                        Log.w("KioskApp", "No DND permission but trying anyway as Device Owner")
                    }
                } catch (e: Exception) {
                    Log.w("KioskApp", "Failed to enable DND mode", e)
                }
                
                Log.d("KioskApp", "Do Not Disturb configuration completed")
            }
        } catch (e: Exception) {
            Log.e("KioskApp", "Error enabling Do Not Disturb mode", e)
        }
    }
    
    /**
     * Setup enhanced monitoring and diagnostics for Android 15 compatibility
     */
    private fun setupAndroid15Monitoring() {
        // Below API 35 this method does nothing, so neither re-hide listener nor the startup
        // monitor exists there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                Log.d("KioskApp", "Setting up Android 15+ monitoring and diagnostics")
                
                // Monitor system UI visibility changes
                window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                    // Skip re-hiding if kiosk mode is temporarily disabled (WiFi Settings mode)
                    if (kioskModeState == KioskModeState.TEMPORARILY_DISABLED) {
                        Log.d("KioskApp", "Android 15: System UI visibility changed but kiosk temporarily disabled - skipping re-hide")
                        return@setOnSystemUiVisibilityChangeListener
                    }

                    Log.w("KioskApp", "Android 15: System UI visibility changed: $visibility")
                    // Any non-zero visibility value triggers a re-hide. With the debounce, three
                    // callbacks 30 ms apart at 0, 30 and 60 ms lead to one hideSystemUI at 160 ms.
                    if (visibility != 0) {
                        Log.w("KioskApp", "Android 15: System UI became visible - re-hiding")
                        // Use debounced runnable instead of direct postDelayed  
                        mainHandler.removeCallbacks(hideSystemUIRunnable)
                        mainHandler.postDelayed(hideSystemUIRunnable, 100)
                    }
                }
                
                // Monitor window insets
                ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
                    // Skip re-hiding if kiosk mode is temporarily disabled (WiFi Settings mode)
                    if (kioskModeState == KioskModeState.TEMPORARILY_DISABLED) {
                        Log.d("KioskApp", "Android 15: Window insets changed but kiosk temporarily disabled - skipping re-hide")
                        return@setOnApplyWindowInsetsListener insets
                    }

                    val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    val statusBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                    val navBarsInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

                    Log.d("KioskApp", "Android 15: Window insets changed - systemBars: $systemBarsInsets, statusBars: $statusBarsInsets, navigationBars: $navBarsInsets")

                    // Only re-hide if system bars are visible (non-zero insets)
                    val barsVisible = systemBarsInsets.top > 0 || systemBarsInsets.bottom > 0

                    // Bars count as visible only when they take space at the top or bottom edge.
                    // This listener waits 50 ms, and both listeners share one runnable that each
                    // removes before posting, so overlapping triggers end in a single hide.
                    if (barsVisible) {
                        Log.w("KioskApp", "Android 15: System bars detected as visible - re-hiding")
                        mainHandler.removeCallbacks(hideSystemUIRunnable)
                        mainHandler.postDelayed(hideSystemUIRunnable, 50)
                    }

                    insets
                }
                
                // Start lock task mode monitoring (delayed)  
                Handler(Looper.getMainLooper()).postDelayed({
                    // The 5-second wait gives the delayed startLockTask in onResume time to run
                    // before the first check.
                    monitorLockTaskMode()
                }, 5000) // Wait 5 seconds after startup
                
                Log.d("KioskApp", "Android 15+ monitoring setup completed")
                
            } catch (e: Exception) {
                Log.e("KioskApp", "Failed to setup Android 15 monitoring", e)
            }
        }
    }

    /**
     * Monitor if lock task mode is still active and recover if needed
     */
    private fun monitorLockTaskMode() {
        // Each round checks once, then calls itself after 30 seconds. That call cancels the job it
        // runs in, but the cancel comes after the last suspension point, so the old job just ends
        // and the replacement takes the field. lifecycleScope cancels the monitor when the
        // activity is destroyed.
        lockTaskModeMonitorJob?.cancel()
        lockTaskModeMonitorJob = lifecycleScope.launch {
            try {
                // Only recover if in ACTIVE state
                if (kioskModeState == KioskModeState.TEMPORARILY_DISABLED) {
                    Log.d("KioskApp", "⏸️ Monitoring skipped - kiosk mode temporarily disabled")
                    // Skip recovery logic but continue monitoring
                    delay(30000) // Check every 30 seconds
                    if (!isFinishing && !isDestroyed) {
                        monitorLockTaskMode() // Continue monitoring
                    }
                    return@launch
                }

                val isLocked = isInLockTaskMode()
                Log.d("KioskApp", "Lock task monitor: ${if (isLocked) "ACTIVE" else "INACTIVE"} (should be: $kioskModeState)")

                // Recovery happens only when the state is ACTIVE, the app is device owner and the
                // activity is resumed. A paused activity is left alone until a later round.
                if (!isLocked && kioskModeState == KioskModeState.ACTIVE) {
                    if (dpm.isDeviceOwnerApp(packageName) &&
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        Log.w("KioskApp", "⚠️ Lock task should be active but isn't - recovering")
                        // Use unified method for recovery
                        setKioskMode(true, "monitoring detected inactive state")
                    }
                }

                // Continue monitoring every 30 seconds
                delay(30000)
                if (!isFinishing && !isDestroyed) {
                    monitorLockTaskMode()
                }

            } catch (e: Exception) {
                // kotlinx's CancellationException is this java.util.concurrent type on the JVM. A
                // cancel during delay lands here, and the round ends without rescheduling.
                if (e is CancellationException) {
                    Log.d("KioskApp", "Lock task monitoring cancelled")
                } else {
                    Log.e("KioskApp", "Error in lock task monitoring", e)
                }
            }
        }
    }
}

/**
 * Maps AppState to one screen. Managers and the view model are created with remember, so they live
 * as long as this composition, not in a ViewModel store, and are rebuilt if the activity is
 * recreated. refreshTrigger is passed only to the no-internet and video screens.
 */
@Composable
fun KioskApp(
    deviceInfoCollector: DeviceInfoCollector,
    refreshTrigger: Int = 0
) {
    val context = LocalContext.current
    val networkManager = remember { NetworkManager(context) }
    val tokenManager = remember { TokenManager(context) }
    val apiManager = remember { ApiManager(context, tokenManager, deviceInfoCollector) }
    val heartbeatManager = remember { HeartbeatManager(context) }
    val kioskViewModel = remember { KioskViewModel(context, networkManager, tokenManager, apiManager, deviceInfoCollector) }

    // Zbieranie stanów z ViewModel
    val appState by kioskViewModel.appState.collectAsState()
    // These collectAsState calls run for every state, so a change in any of these flows recomposes
    // this function even when the current screen does not use it.
    val errorMessage by kioskViewModel.errorMessage.collectAsState()
    val availableNetworks by kioskViewModel.availableNetworks.collectAsState()
    val isWifiScanning by kioskViewModel.isWifiScanning.collectAsState()
    val isWifiConnecting by kioskViewModel.isWifiConnecting.collectAsState()
    val isRegistering by kioskViewModel.isRegistering.collectAsState()

    // Binding appState to a local val lets the Error branch smart-cast and read state.message.
    when (val state = appState) {
        is AppState.Loading -> {
            LoadingScreen("Inicjalizacja aplikacji...")
        }

        // Nie ma internetu - główny fallback screen
        is AppState.NoInternet -> {
            NoInternetScreenWithMediaCheck(
                onOpenWifiSettings = {
                    kioskViewModel.openWifiSettings()
                },
                onRetry = {
                    kioskViewModel.refreshAppState()
                },
                refreshTrigger = refreshTrigger
            )
        }

        is AppState.SetupWiFi -> {
            SetupWiFiScreen(
                availableNetworks = availableNetworks,
                isScanning = isWifiScanning,
                isConnecting = isWifiConnecting,
                errorMessage = errorMessage,
                onScanNetworks = { kioskViewModel.scanWifiNetworks() },
                onConnectToNetwork = { network -> kioskViewModel.connectToWifi(network, "") },
                onClearError = { kioskViewModel.clearError() },
                onExitSetup = { kioskViewModel.exitWifiSetup() }
            )
        }

        is AppState.Registration -> {
            RegistrationScreen(
                isRegistering = isRegistering,
                errorMessage = errorMessage,
                onRegisterDevice = { pin -> kioskViewModel.registerDevice(pin) },
                onClearError = { kioskViewModel.clearError() }
            )
        }

        is AppState.StoreAssignment -> {
            // Collected only inside this branch, so these subscriptions exist only while the store
            // assignment screen is shown.
            val availableStores by kioskViewModel.availableStores.collectAsState()
            val storeSearchQuery by kioskViewModel.storeSearchQuery.collectAsState()
            val isSearchingStores by kioskViewModel.isSearchingStores.collectAsState()
            val isAssigningStore by kioskViewModel.isAssigningStore.collectAsState()
            val storeErrorMessage by kioskViewModel.errorMessage.collectAsState()
            val successMessage by kioskViewModel.successMessage.collectAsState()

            StoreAssignmentScreen(
                availableStores = availableStores,
                searchQuery = storeSearchQuery,
                isSearching = isSearchingStores,
                isAssigning = isAssigningStore,
                errorMessage = storeErrorMessage,
                successMessage = successMessage,
                onSearchQueryChange = { query -> kioskViewModel.updateStoreSearchQuery(query) },
                onStoreSelected = { store -> kioskViewModel.assignStore(store) },
                onClearError = { kioskViewModel.clearError() },
                onClearSuccess = { kioskViewModel.clearSuccess() }
            )
        }

        is AppState.Ready -> {
            // Automatycznie uruchom heartbeat gdy aplikacja jest gotowa
            LaunchedEffect(heartbeatManager) {
                // Keyed on the remembered manager, so this runs each time the Ready branch enters
                // composition, not on every recomposition. The isHeartbeatRunning check stops a
                // second start when the app moves between states.
                Log.d("KioskApp", "AppState.Ready - checking heartbeat service")
                if (!heartbeatManager.isHeartbeatRunning()) {
                    Log.d("KioskApp", "Starting heartbeat service")
                    heartbeatManager.startHeartbeat()
                } else {
                    Log.d("KioskApp", "Heartbeat service already running")
                }
            }

            VideoKioskScreen(refreshTrigger = refreshTrigger)
        }

        is AppState.ReadyOffline -> {
            // Urządzenie zarejestrowane ale bez internetu - kontynuuj pracę offline
            Log.d("KioskApp", "AppState.ReadyOffline - continuing with local media only")

            // Uruchom heartbeat nawet offline (będzie próbował połączyć się z serwerem)
            LaunchedEffect(heartbeatManager) {
                // Same check as in Ready, so moving between offline and online does not start a
                // second heartbeat.
                if (!heartbeatManager.isHeartbeatRunning()) {
                    Log.d("KioskApp", "Starting heartbeat service in offline mode (will retry connection)")
                    heartbeatManager.startHeartbeat()
                }
            }

            VideoKioskScreen(refreshTrigger = refreshTrigger)
        }

        is AppState.Error -> {
            ErrorScreen(
                errorMessage = state.message,
                onRetry = { kioskViewModel.refreshAppState() },
                onWifiSettings = { kioskViewModel.showWifiSetup() }
            )
        }
    }
}

/**
 * Places a full-screen tap target over the video. The later child of a Box is drawn on top and
 * gets touches first, so a tap anywhere starts InteractiveMenuActivity.
 */
@Composable
fun VideoKioskScreen(refreshTrigger: Int = 0) {
    val context = LocalContext.current
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        VideoPlayerPlaceholder(refreshTrigger = refreshTrigger)

        // Touch overlay for launching interactive menu
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable {
                    Log.d("KioskApp", "Screen clicked - launching InteractiveMenuActivity")
                    val intent = Intent(context, InteractiveMenuActivity::class.java)
                    // The context from LocalContext here is the activity that called setContent,
                    // so starting an activity needs no new-task flag.
                    context.startActivity(intent)
                }
        )
    }
}

/**
 * Chooses between a local video and the download status screen. A media check runs on first
 * composition, whenever the parent trigger changes and whenever localRefreshTrigger changes. A
 * minute loop increments that counter, and the media downloaded receiver is also given it.
 */
@Composable
fun VideoPlayerPlaceholder(refreshTrigger: Int = 0) {
    val context = LocalContext.current
    val localMediaManager = remember { LocalMediaManager(context) }
    // The media on screen. It is kept when a check finds nothing, so playback does not stop during
    // a gap in the schedule.
    val currentActiveMedia = remember { mutableStateOf<LocalMediaMetadata?>(null) }
    val previousMedia = remember { mutableStateOf<LocalMediaMetadata?>(null) }
    // True only when a check finds no media and none was playing. The render block checks it
    // before the media.
    val showMotorolaScreen = remember { mutableStateOf(false) }
    // Local counter used as a LaunchedEffect key, so any increment reruns the media check.
    val localRefreshTrigger = remember { mutableStateOf(0) }

    // Check media active status - this is the core logic that determines what to show
    // Dependencies: refreshTrigger (from parent), localRefreshTrigger (from schedule monitor)
    LaunchedEffect(refreshTrigger, localRefreshTrigger.value) {
        val activeMedia = localMediaManager.getActiveMediaForCurrentTime()

        // Worked cases with media 7 playing: a null result keeps 7 and hides the status screen; a
        // result with id 9 moves 7 into previousMedia and shows 9; a result with id 7 only
        // replaces the metadata object. With nothing playing, a null result shows the status
        // screen.
        when {
            // No active media and we have previous media → keep playing (safety)
            activeMedia == null && currentActiveMedia.value != null -> {
                Log.d("KioskApp", "⚠️ No active media found, but keeping previous media ${currentActiveMedia.value?.id} playing")
                showMotorolaScreen.value = false
            }
            // New media found → switch to it
            activeMedia != null -> {
                if (currentActiveMedia.value?.id != activeMedia.id) {
                    Log.d("KioskApp", "🔄 Switching from media ${currentActiveMedia.value?.id} to ${activeMedia.id}")
                    previousMedia.value = currentActiveMedia.value
                }
                // Assigned even when the id is unchanged. New metadata for the same id replaces
                // the old object, while the LocalVideoPlayer effect keyed on id keeps the running
                // player.
                currentActiveMedia.value = activeMedia
                showMotorolaScreen.value = false
            }
            // No media at all → show Motorola screen
            else -> {
                currentActiveMedia.value = null
                showMotorolaScreen.value = true
            }
        }

        Log.d("KioskApp", "Media check - active media: ${activeMedia?.id}, current: ${currentActiveMedia.value?.id}, show Motorola: ${showMotorolaScreen.value}")
    }

    // Local refresh every minute to check schedule changes
    LaunchedEffect(Unit) {
        // The loop runs until the composable leaves composition, which cancels the effect during
        // delay.
        while (true) {
            delay(60000) // Check every minute for schedule changes
            // After three minutes the counter reads 3 and the media check has rerun three times,
            // so schedule boundaries are picked up within about a minute.
            localRefreshTrigger.value += 1
        }
    }

    // MediaDownloadedReceiver for media list changes (new downloads)
    DisposableEffect(context) {
        // The receiver is given the counter itself, so it can bump the same state the minute loop
        // uses.
        val mediaDownloadedReceiver = VideoPlayerPlaceholderMediaReceiver(localRefreshTrigger)

        // The flag makes dispose unregister only after a successful registration. Unregistering
        // a receiver that was never registered throws IllegalArgumentException.
        var isReceiverRegistered = false
        // Registered as not exported, so only broadcasts from this app reach it. The effect is
        // keyed on context, so registration happens once per context.
        val filter = IntentFilter("pl.jalvirel.kioskapp.MEDIA_DOWNLOADED")

        try {
            context.registerReceiver(mediaDownloadedReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            isReceiverRegistered = true
            Log.d("KioskApp", "Media downloaded receiver registered successfully")
        } catch (e: Exception) {
            Log.e("KioskApp", "Failed to register media downloaded receiver", e)
        }

        // The returned DisposableEffectResult receives the flag's value at this point, so dispose
        // can tell whether registration succeeded.
        VideoPlayerPlaceholderReceiverDisposable(isReceiverRegistered, context, mediaDownloadedReceiver)
    }

    // Render media player or debug overlay
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The status-screen flag is checked before the media. The last branch covers neither being
        // set, for example on first composition before the media check has finished.
        when {
            // Show Motorola screen if no active media or forced to show it
            showMotorolaScreen.value -> {
                MotorolaConfigurationScreen()
            }
            // Show local video player with current active media
            currentActiveMedia.value != null -> {
                // Reached only when the value just checked was non-null, which is what the !!
                // relies on.
                LocalVideoPlayer(mediaMetadata = currentActiveMedia.value!!)
            }
            // Fallback to Motorola screen
            else -> {
                MotorolaConfigurationScreen()
            }
        }

        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
        }
    }
}

/**
 * Full-screen black status view bound to the DownloadStatusManager flow. It shows a title, the
 * status text (red on error), a progress bar while files download, an optional detail line, and
 * either a spinner or a button that clears the error. LocalVideoPlayer also shows it while no
 * player exists.
 */
@Composable
fun MotorolaConfigurationScreen() {
    val downloadStatusManager = remember { DownloadStatusManager.getInstance() }
    val downloadStatus by downloadStatusManager.downloadStatus.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Motorola", color = Color.White, fontSize = 48.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(24.dp))

            // Status message
            Text(
                downloadStatus.statusMessage,
                color = if (downloadStatus.hasError) Color(0xFFFF6B6B) else Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Progress bar for downloads
            if (downloadStatus.isDownloading && downloadStatus.totalFiles > 0) {
                // overallProgress is on a 0 to 100 scale here, so 45 fills 0.45 of the bar. The
                // bar appears only while downloading with at least one file counted.
                LinearProgressIndicator(
                    progress = { downloadStatus.overallProgress / 100f },
                    modifier = Modifier
                        .width(280.dp)
                        .height(6.dp),
                    color = Color.White,
                    trackColor = Color.Gray
                )
                Spacer(modifier = Modifier.height(12.dp))
            }

            // Detail message
            if (downloadStatus.detailMessage.isNotEmpty()) {
                Text(
                    downloadStatus.detailMessage,
                    color = Color.Gray,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 32.dp)
                )
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Loading indicator when not error and not idle
            if (!downloadStatus.hasError) {
                // Without an error, the spinner appears while downloading, connecting or checking
                // content, and nothing appears when idle.
                if (downloadStatus.isDownloading || downloadStatus.isConnecting || downloadStatus.isCheckingContent) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = Color.White,
                        strokeWidth = 3.dp
                    )
                }
            } else {
                // Clear error button
                Button(
                    onClick = { downloadStatusManager.clearError() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4CAF50),
                        contentColor = Color.White
                    ),
                    modifier = Modifier.padding(top = 8.dp)
                ) {
                    Text("Zamknij")
                }
            }
        }
    }
}

/**
 * Owns one ExoPlayer for the given file and rebuilds it when the media id or the creation counter
 * changes. The player is kept in a MutableState handed to the lifecycle observer, the screen
 * receiver, the network callback and the release step. Each gets the holder rather than a player,
 * so it can reach whichever instance is current. Until a player exists, the status screen is drawn
 * in its place.
 */
@Composable
fun LocalVideoPlayer(mediaMetadata: LocalMediaMetadata) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    // Passed to the observer and the receiver. This function only resets it to false after each
    // new player.
    val isVideoPaused = remember { mutableStateOf(false) }
    // Key of the creation effect, so every write restarts creation. For a missing file, creation
    // fails at 0, then after 1 second each the counter goes to 1, 2 and 3. That is four tries
    // before it stops.
    val playerCreationAttempts = remember { mutableStateOf(0) }
    
    // Function to create new ExoPlayer instance
    val createNewPlayer = {
        Log.d("KioskApp", "🎬 Creating ExoPlayer for local media: ${mediaMetadata.title} (ID: ${mediaMetadata.id})")
        try {
            // Returns null for a missing or zero-length file instead of building a player that
            // could not load it. The creation effect treats null as a failed try.
            val file = File(mediaMetadata.filePath)
            if (!file.exists()) {
                Log.e("KioskApp", "❌ Local media file does not exist: ${mediaMetadata.filePath}")
                null
            } else if (file.length() == 0L) {
                Log.e("KioskApp", "❌ Local media file is empty: ${mediaMetadata.filePath}")
                null
            } else {
                // The size uses integer division, so 5,500,000 bytes logs as 5MB.
                Log.d("KioskApp", "✅ Media file exists: ${file.name}, size: ${file.length() / 1024 / 1024}MB")
                
                // Built on the composition's main thread, which becomes the player's thread. That
                // is why the delayed player calls below are posted to the main looper.
                ExoPlayer.Builder(context).build().apply {
                    setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                    // REPEAT_MODE_ALL with a single item loops that one video.
                    repeatMode = Player.REPEAT_MODE_ALL
                    
                    // Track player state for debugging and recovery
                    addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            Log.d("KioskApp", "Player state for media ${mediaMetadata.id}: $playbackState (isPlaying: $isPlaying)")
                            
                            when (playbackState) {
                                Player.STATE_IDLE -> {
                                    Log.w("KioskApp", "⚠️ Player idle for media ${mediaMetadata.id} - may need restart")
                                    // Don't auto-restart immediately, let the lifecycle observers handle it
                                }
                                Player.STATE_BUFFERING -> {
                                    Log.d("KioskApp", "⏳ Player buffering for media ${mediaMetadata.id}")
                                }
                                Player.STATE_READY -> {
                                    Log.d("KioskApp", "✅ Player ready for media ${mediaMetadata.id} (isPlaying: $isPlaying)")
                                    // Double-check playWhenReady is true
                                    if (!isPlaying && playWhenReady) {
                                        // READY with playWhenReady set but not playing calls
                                        // play(). READY with playWhenReady false sets it back to
                                        // true and plays, so this branch never leaves a ready
                                        // player paused.
                                        Log.d("KioskApp", "⚠️ Player ready but not playing - forcing play")
                                        play()
                                    } else if (!isPlaying && !playWhenReady) {
                                        Log.w("KioskApp", "⚠️ Player ready but playWhenReady is false - this shouldn't happen!")
                                        playWhenReady = true
                                        play()
                                    }
                                }
                                Player.STATE_ENDED -> {
                                    Log.d("KioskApp", "🏁 Player ended for media ${mediaMetadata.id} - should loop")
                                }
                            }
                        }
                        
                        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                            Log.d("KioskApp", "PlayWhenReady changed: $playWhenReady, reason: $reason")
                        }
                        
                        // A stop is treated as unexpected only while playWhenReady is still true
                        // and the state is READY. pause() clears playWhenReady, so a deliberate
                        // pause does not retry. The first retry runs 100 ms later, and a second
                        // one 500 ms after that if it is still not playing.
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            Log.d("KioskApp", "IsPlaying changed: $isPlaying for media ${mediaMetadata.id}")
                            // If video stopped playing unexpectedly and we should be playing, retry
                            if (!isPlaying && playWhenReady && playbackState == Player.STATE_READY) {
                                Log.d("KioskApp", "⚠️ Video stopped playing unexpectedly - retrying")
                                Handler(Looper.getMainLooper()).postDelayed({
                                    if (!this@apply.isPlaying && playWhenReady) {
                                        this@apply.play()
                                        Log.d("KioskApp", "🔄 Retry play attempt for media ${mediaMetadata.id}")
                                        
                                        // Double check after a short delay
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            if (!this@apply.isPlaying && playbackState == Player.STATE_READY) {
                                                Log.d("KioskApp", "🔄 Second retry attempt for media ${mediaMetadata.id}")
                                                playWhenReady = true
                                                play()
                                            }
                                        }, 500)
                                    }
                                }, 100)
                            }
                        }
                    })

                    // prepare starts loading. playWhenReady and play set the same flag, so
                    // playback begins as soon as the player is ready.
                    prepare()
                    playWhenReady = true
                    play()
                    Log.d("KioskApp", "✅ LocalPlayer created and started for media ${mediaMetadata.id}")
                }
            }
        } catch (e: Exception) {
            Log.e("KioskApp", "❌ Error creating LocalPlayer for media ${mediaMetadata.id}", e)
            null
        }
    }

    // Create or recreate player when media changes or needs restart
    LaunchedEffect(mediaMetadata.id, playerCreationAttempts.value) {
        // Order per run: stop and release the old player, wait 100 ms, build the new one, then
        // either schedule a retry or nudge the new player to play after 200 ms. A key change
        // cancels this run at any of its delays.
        Log.d("KioskApp", "🔄 LaunchedEffect triggered: mediaId=${mediaMetadata.id}, attempts=${playerCreationAttempts.value}")
        
        // Release previous player
        exoPlayer.value?.let { oldPlayer ->
            Log.d("KioskApp", "🗑️ Releasing previous ExoPlayer (state: ${oldPlayer.playbackState})")
            oldPlayer.stop()
            oldPlayer.release()
        }
        
        // Small delay to ensure cleanup
        delay(100)
        
        // Create new player
        exoPlayer.value = createNewPlayer()
        // A fresh player starts unpaused, so the pause flag is reset together with it.
        isVideoPaused.value = false
        
        if (exoPlayer.value == null) {
            Log.e("KioskApp", "⚠️ Failed to create ExoPlayer - will retry")
            if (playerCreationAttempts.value < 3) {
                // Retry with delay
                delay(1000)
                // This write changes an effect key, which cancels the current run and starts a new
                // one with the next count.
                playerCreationAttempts.value++
            }
        } else {
            Log.d("KioskApp", "✅ ExoPlayer ready to play")
            
            // First attempt to force play after a short delay
            delay(200)
            exoPlayer.value?.let { player ->
                if (!player.isPlaying) {
                    Log.d("KioskApp", "🔄 Forcing playWhenReady=true after player creation")
                    player.playWhenReady = true
                    player.play()
                }
            }
        }
    }

    // Pause/resume on lifecycle changes
    DisposableEffect(lifecycle) {
        // The observer gets the player holder, the counter and the pause flag. By writing the
        // counter it can change a key of the creation effect.
        val lifecycleObserver = LocalVideoPlayerLifecycleObserver(exoPlayer, playerCreationAttempts, isVideoPaused)
        lifecycle.addObserver(lifecycleObserver)
        // The returned result is what Compose runs on dispose. It receives the same lifecycle and
        // observer, so the observer can be removed from where it was added.
        LocalVideoPlayerLifecycleDisposable(lifecycle, lifecycleObserver)
    }

    // Pause/resume on screen activation broadcasts
    val videoBroadcastReceiver = remember {
        // remember keeps one receiver instance. It is also the DisposableEffect key, so it is
        // registered once and unregistered on dispose.
        LocalVideoPlayerVideoReceiver(exoPlayer, playerCreationAttempts, isVideoPaused)
    }

    // Register/unregister broadcast receiver
    DisposableEffect(videoBroadcastReceiver) {
        // Both screen actions go to one receiver. SCREEN_DEACTIVATED is the action
        // scheduleAutoLockOutsideSchedule sends.
        val filter = IntentFilter().apply {
            addAction("pl.jalvirel.kioskapp.SCREEN_ACTIVATED")
            addAction("pl.jalvirel.kioskapp.SCREEN_DEACTIVATED")
        }
        
        try {
            // If this registration fails, the unregister on dispose throws. That exception is
            // caught and logged.
            context.registerReceiver(videoBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } catch (e: Exception) {
            Log.e("KioskApp", "Failed to register video broadcast receiver", e)
        }
        
        LocalVideoPlayerReceiverDisposable(context, videoBroadcastReceiver)
    }

    // Cleanup on dispose
    DisposableEffect(Unit) {
        // Keyed on Unit, so this result runs only when LocalVideoPlayer leaves composition.
        // Players replaced by a media change are released by the creation effect instead.
        LocalVideoPlayerReleaseDisposable(exoPlayer)
    }

    // Network change receiver to restart player after network restoration
    DisposableEffect(Unit) {
        // NetworkCallback methods are not called on the main thread. The callback posts its work
        // to the main looper because the player was built on the main thread and must be used there.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCallback = LocalVideoPlayerNetworkCallback(exoPlayer)

        try {
            // The default network callback reports changes to the system default network. A
            // registration failure is only logged, and the dispose result still receives the
            // callback.
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            Log.d("KioskApp", "📡 Network callback registered for player recovery")
        } catch (e: Exception) {
            Log.e("KioskApp", "Failed to register network callback", e)
        }

        LocalVideoPlayerNetworkDisposable(connectivityManager, networkCallback)
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Reading exoPlayer.value here subscribes this scope, so a new or null player recomposes
        // the Box.
        val player = exoPlayer.value
        if (player != null) {
            // The factory runs once per AndroidView. Later players reach the same PlayerView
            // through update.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // No controller, a touch listener that returns false, and clicks and focus
                        // turned off, so the view handles no input of its own.
                        useController = false
                        // Disable all touch interactions
                        setOnTouchListener { _, _ -> false }
                        isClickable = false
                        isFocusable = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { playerView ->
                    // Update player if it changed
                    if (playerView.player != player) {
                        // The reference comparison skips reassignment on unrelated recompositions.
                        // Assigning attaches the existing PlayerView to the new player.
                        playerView.player = player
                        
                        // Force layout refresh after player change
                        playerView.invalidate()
                        playerView.requestLayout()
                    }
                }
            )
        } else {
            // Initial loading state
            MotorolaConfigurationScreen()
        }
    }
}
