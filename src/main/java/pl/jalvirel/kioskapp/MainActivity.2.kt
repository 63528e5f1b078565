package pl.jalvirel.kioskapp

import android.content.Intent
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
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
import kotlinx.coroutines.delay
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
    // These managers and the view model are held by remember with no key. They live as long as
    // KioskApp stays in composition and are rebuilt if it leaves and re-enters.
    val kioskViewModel = remember { KioskViewModel(context, networkManager, tokenManager, apiManager, deviceInfoCollector) }

    // Zbieranie stanów z ViewModel
    val appState by kioskViewModel.appState.collectAsState()
    val errorMessage by kioskViewModel.errorMessage.collectAsState()
    val availableNetworks by kioskViewModel.availableNetworks.collectAsState()
    val isWifiScanning by kioskViewModel.isWifiScanning.collectAsState()
    val isWifiConnecting by kioskViewModel.isWifiConnecting.collectAsState()
    val isRegistering by kioskViewModel.isRegistering.collectAsState()

    // The delegated appState is copied into a local so that the Error branch can smart-cast it and
    // read state.message. A delegated property cannot be smart-cast.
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
            // These flows are collected only while this branch is shown. storeErrorMessage reads
            // the same errorMessage flow already collected above.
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
                // Keyed on heartbeatManager, which never changes here, so this runs once each time
                // the Ready branch enters composition. Re-entering the branch runs it again, which
                // is why it first checks whether the heartbeat is already running.
                android.util.Log.d("KioskApp", "AppState.Ready - checking heartbeat service")
                if (!heartbeatManager.isHeartbeatRunning()) {
                    android.util.Log.d("KioskApp", "Starting heartbeat service")
                    heartbeatManager.startHeartbeat()
                } else {
                    android.util.Log.d("KioskApp", "Heartbeat service already running")
                }
            }

            // A change in refreshTrigger reaches the media check's LaunchedEffect key in
            // VideoPlayerPlaceholder and forces a new lookup of the active media.
            VideoKioskScreen(refreshTrigger = refreshTrigger)
        }

        is AppState.ReadyOffline -> {
            // Urządzenie zarejestrowane ale bez internetu - kontynuuj pracę offline
            android.util.Log.d("KioskApp", "AppState.ReadyOffline - continuing with local media only")

            // Uruchom heartbeat nawet offline (będzie próbował połączyć się z serwerem)
            LaunchedEffect(heartbeatManager) {
                if (!heartbeatManager.isHeartbeatRunning()) {
                    android.util.Log.d("KioskApp", "Starting heartbeat service in offline mode (will retry connection)")
                    heartbeatManager.startHeartbeat()
                }
            }

            // This call sits in a different branch from the one under Ready. Switching between
            // Ready and ReadyOffline therefore drops one VideoKioskScreen and composes a new one,
            // which resets its remembered media state and rebuilds the player.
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
                    android.util.Log.d("KioskApp", "Screen clicked - launching InteractiveMenuActivity")
                    val intent = Intent(context, InteractiveMenuActivity::class.java)
                    context.startActivity(intent)
                }
        )
    }
}

@Composable
fun VideoPlayerPlaceholder(refreshTrigger: Int = 0) {
    val context = LocalContext.current
    val localMediaManager = remember { LocalMediaManager(context) }
    val currentActiveMedia = remember { mutableStateOf<LocalMediaMetadata?>(null) }
    val previousMedia = remember { mutableStateOf<LocalMediaMetadata?>(null) }
    val showMotorolaScreen = remember { mutableStateOf(false) }
    val localRefreshTrigger = remember { mutableStateOf(0) }

    // Check media active status - this is the core logic that determines what to show
    // Dependencies: refreshTrigger (from parent), localRefreshTrigger (from schedule monitor)
    LaunchedEffect(refreshTrigger, localRefreshTrigger.value) {
        // The effect restarts whenever refreshTrigger or localRefreshTrigger changes, and the run
        // still in progress is cancelled.
        val activeMedia = localMediaManager.getActiveMediaForCurrentTime()

        when {
            // No active media and we have previous media → keep playing (safety)
            activeMedia == null && currentActiveMedia.value != null -> {
                android.util.Log.d("KioskApp", "⚠️ No active media found, but keeping previous media ${currentActiveMedia.value?.id} playing")
                showMotorolaScreen.value = false
            }
            // New media found → switch to it
            activeMedia != null -> {
                if (currentActiveMedia.value?.id != activeMedia.id) {
                    android.util.Log.d("KioskApp", "🔄 Switching from media ${currentActiveMedia.value?.id} to ${activeMedia.id}")
                    previousMedia.value = currentActiveMedia.value
                }
                currentActiveMedia.value = activeMedia
                showMotorolaScreen.value = false
            }
            // No media at all → show Motorola screen
            else -> {
                currentActiveMedia.value = null
                showMotorolaScreen.value = true
            }
        }

        android.util.Log.d("KioskApp", "Media check - active media: ${activeMedia?.id}, current: ${currentActiveMedia.value?.id}, show Motorola: ${showMotorolaScreen.value}")
    }

    // Local refresh every minute to check schedule changes
    LaunchedEffect(Unit) {
        while (true) {
            // 60000 ms is one minute. Each increment changes the media check's key. The loop ends
            // when this composable leaves composition and its coroutine is cancelled.
            delay(60000) // Check every minute for schedule changes
            localRefreshTrigger.value += 1
        }
    }

    // MediaDownloadedReceiver for media list changes (new downloads)
    DisposableEffect(context) {
        val mediaDownloadedReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
                if (intent?.action == "pl.jalvirel.kioskapp.MEDIA_DOWNLOADED") {
                    android.util.Log.d("KioskApp", "New media downloaded - refreshing active media list")
                    localRefreshTrigger.value += 1
                }
            }
        }

        // The flag makes onDispose unregister only after a successful registration. Unregistering
        // a receiver that was never registered throws IllegalArgumentException.
        var isReceiverRegistered = false
        val filter = android.content.IntentFilter("pl.jalvirel.kioskapp.MEDIA_DOWNLOADED")

        try {
            // With RECEIVER_NOT_EXPORTED, broadcasts sent by other apps are not delivered to this
            // receiver.
            context.registerReceiver(mediaDownloadedReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
            isReceiverRegistered = true
            android.util.Log.d("KioskApp", "Media downloaded receiver registered successfully")
        } catch (e: Exception) {
            android.util.Log.e("KioskApp", "Failed to register media downloaded receiver", e)
        }

        onDispose {
            if (isReceiverRegistered) {
                try {
                    context.unregisterReceiver(mediaDownloadedReceiver)
                    android.util.Log.d("KioskApp", "Media downloaded receiver unregistered")
                } catch (e: Exception) {
                    android.util.Log.e("KioskApp", "Failed to unregister media downloaded receiver", e)
                }
            }
        }
    }

    // Render media player or debug overlay
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // On first composition the flag is false and no media is set yet, so the fallback branch
        // below shows the Motorola screen until the first check finishes.
        when {
            // Show Motorola screen if no active media or forced to show it
            showMotorolaScreen.value -> {
                MotorolaConfigurationScreen()
            }
            // Show local video player with current active media
            currentActiveMedia.value != null -> {
                // The branch condition has just read this same state in this composition, which is
                // why the non-null assertion is used here.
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

@Composable
fun MotorolaConfigurationScreen() {
    // remember keeps the same instance across recompositions instead of calling getInstance on
    // every one.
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
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Progress bar for downloads
            if (downloadStatus.isDownloading && downloadStatus.totalFiles > 0) {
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
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 32.dp)
                )
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Loading indicator when not error and not idle
            if (!downloadStatus.hasError) {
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

@Composable
fun LocalVideoPlayer(mediaMetadata: LocalMediaMetadata) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    val isVideoPaused = remember { mutableStateOf(false) }
    val playerCreationAttempts = remember { mutableStateOf(0) }
    
    // Function to create new ExoPlayer instance
    val createNewPlayer = {
        android.util.Log.d("KioskApp", "🎬 Creating ExoPlayer for local media: ${mediaMetadata.title} (ID: ${mediaMetadata.id})")
        try {
            val file = File(mediaMetadata.filePath)
            if (!file.exists()) {
                android.util.Log.e("KioskApp", "❌ Local media file does not exist: ${mediaMetadata.filePath}")
                null
            } else if (file.length() == 0L) {
                android.util.Log.e("KioskApp", "❌ Local media file is empty: ${mediaMetadata.filePath}")
                null
            } else {
                // Integer division truncates the size. 5,500,000 bytes shows as 5MB, and anything
                // under 1 MiB shows as 0MB.
                android.util.Log.d("KioskApp", "✅ Media file exists: ${file.name}, size: ${file.length() / 1024 / 1024}MB")
                
                ExoPlayer.Builder(context).build().apply {
                    setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                    // REPEAT_MODE_ALL loops the single item back to its start.
                    repeatMode = Player.REPEAT_MODE_ALL
                    
                    // Track player state for debugging and recovery
                    addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            android.util.Log.d("KioskApp", "Player state for media ${mediaMetadata.id}: $playbackState (isPlaying: $isPlaying)")
                            
                            when (playbackState) {
                                Player.STATE_IDLE -> {
                                    android.util.Log.w("KioskApp", "⚠️ Player idle for media ${mediaMetadata.id} - may need restart")
                                    // Don't auto-restart immediately, let the lifecycle observers handle it
                                }
                                Player.STATE_BUFFERING -> {
                                    android.util.Log.d("KioskApp", "⏳ Player buffering for media ${mediaMetadata.id}")
                                }
                                Player.STATE_READY -> {
                                    android.util.Log.d("KioskApp", "✅ Player ready for media ${mediaMetadata.id} (isPlaying: $isPlaying)")
                                    // Double-check playWhenReady is true
                                    if (!isPlaying && playWhenReady) {
                                        android.util.Log.d("KioskApp", "⚠️ Player ready but not playing - forcing play")
                                        play()
                                    } else if (!isPlaying && !playWhenReady) {
                                        android.util.Log.w("KioskApp", "⚠️ Player ready but playWhenReady is false - this shouldn't happen!")
                                        playWhenReady = true
                                        play()
                                    }
                                }
                                Player.STATE_ENDED -> {
                                    android.util.Log.d("KioskApp", "🏁 Player ended for media ${mediaMetadata.id} - should loop")
                                }
                            }
                        }
                        
                        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                            android.util.Log.d("KioskApp", "PlayWhenReady changed: $playWhenReady, reason: $reason")
                        }
                        
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            android.util.Log.d("KioskApp", "IsPlaying changed: $isPlaying for media ${mediaMetadata.id}")
                            // If video stopped playing unexpectedly and we should be playing, retry
                            if (!isPlaying && playWhenReady && playbackState == Player.STATE_READY) {
                                android.util.Log.d("KioskApp", "⚠️ Video stopped playing unexpectedly - retrying")
                                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                                    if (!this@apply.isPlaying && playWhenReady) {
                                        this@apply.play()
                                        android.util.Log.d("KioskApp", "🔄 Retry play attempt for media ${mediaMetadata.id}")
                                        
                                        // Double check after a short delay
                                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                                            if (!this@apply.isPlaying && playbackState == Player.STATE_READY) {
                                                android.util.Log.d("KioskApp", "🔄 Second retry attempt for media ${mediaMetadata.id}")
                                                playWhenReady = true
                                                play()
                                            }
                                        }, 500)
                                    }
                                }, 100)
                            }
                        }
                    })

                    // prepare() must come before playback can reach STATE_READY. play() sets
                    // playWhenReady to true as well.
                    prepare()
                    playWhenReady = true
                    play()
                    android.util.Log.d("KioskApp", "✅ LocalPlayer created and started for media ${mediaMetadata.id}")
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("KioskApp", "❌ Error creating LocalPlayer for media ${mediaMetadata.id}", e)
            null
        }
    }

    // Create or recreate player when media changes or needs restart
    LaunchedEffect(mediaMetadata.id, playerCreationAttempts.value) {
        android.util.Log.d("KioskApp", "🔄 LaunchedEffect triggered: mediaId=${mediaMetadata.id}, attempts=${playerCreationAttempts.value}")
        
        // Release previous player
        exoPlayer.value?.let { oldPlayer ->
            android.util.Log.d("KioskApp", "🗑️ Releasing previous ExoPlayer (state: ${oldPlayer.playbackState})")
            // The old player is released before a new one is built, so two players never decode at
            // the same time.
            oldPlayer.stop()
            oldPlayer.release()
        }
        
        // Small delay to ensure cleanup
        kotlinx.coroutines.delay(100)
        
        // Create new player
        exoPlayer.value = createNewPlayer()
        isVideoPaused.value = false
        
        if (exoPlayer.value == null) {
            android.util.Log.e("KioskApp", "⚠️ Failed to create ExoPlayer - will retry")
            // The attempt counter is also bumped by onStart and SCREEN_ACTIVATED and is never
            // reset here. Once it reaches 3 by any path, a failed creation is no longer retried
            // automatically. Starting from 0 this allows at most four automatic builds, each about
            // 1.1 s apart.
            if (playerCreationAttempts.value < 3) {
                // Retry with delay
                kotlinx.coroutines.delay(1000)
                // Changing a key relaunches this effect, which runs the release-and-create
                // sequence again.
                playerCreationAttempts.value++
            }
        } else {
            android.util.Log.d("KioskApp", "✅ ExoPlayer ready to play")
            
            // First attempt to force play after a short delay
            kotlinx.coroutines.delay(200)
            exoPlayer.value?.let { player ->
                if (!player.isPlaying) {
                    android.util.Log.d("KioskApp", "🔄 Forcing playWhenReady=true after player creation")
                    player.playWhenReady = true
                    player.play()
                }
            }
        }
    }

    // Pause/resume on lifecycle changes
    DisposableEffect(lifecycle) {
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                android.util.Log.d("KioskApp", "Lifecycle START - resuming local media")
                // A null player means creation failed, so bumping the counter reruns the creation
                // effect.
                if (exoPlayer.value == null) {
                    // Player was destroyed, recreate it
                    android.util.Log.d("KioskApp", "⚠️ ExoPlayer was null during start, triggering recreation")
                    playerCreationAttempts.value++
                } else if (isVideoPaused.value) {
                    exoPlayer.value?.playWhenReady = true
                    exoPlayer.value?.play()
                    isVideoPaused.value = false
                }
            }
            
            override fun onStop(owner: LifecycleOwner) {
                android.util.Log.d("KioskApp", "Lifecycle STOP - pausing local media (not stopping)")
                // Don't stop the video, just pause it to resume quickly
                exoPlayer.value?.playWhenReady = false
                isVideoPaused.value = true
            }
        }
        lifecycle.addObserver(lifecycleObserver)
        onDispose { lifecycle.removeObserver(lifecycleObserver) }
    }

    // Pause/resume on screen activation broadcasts
    val videoBroadcastReceiver = remember {
        object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
                when (intent?.action) {
                    "pl.jalvirel.kioskapp.SCREEN_ACTIVATED" -> {
                        android.util.Log.d("KioskApp", "Activity lifecycle SCREEN_ACTIVATED - smart resume")
                        if (exoPlayer.value == null) {
                            // Player was destroyed, recreate it
                            android.util.Log.d("KioskApp", "⚠️ ExoPlayer was null, triggering recreation")
                            playerCreationAttempts.value++
                        } else {
                            exoPlayer.value?.let { player ->
                                // Always try to resume, regardless of current state (but not if buffering)
                                if (isVideoPaused.value || !player.isPlaying) {
                                    // Resume is skipped while buffering. The player will start
                                    // once ready only if playWhenReady is already true.
                                    if (player.playbackState != Player.STATE_BUFFERING) {
                                        player.playWhenReady = true
                                        player.play()
                                        android.util.Log.d("KioskApp", "🔄 Smart video resume: playWhenReady=true, play() called (isPlaying was: ${player.isPlaying}, paused flag: ${isVideoPaused.value})")
                                        isVideoPaused.value = false
                                    } else {
                                        android.util.Log.d("KioskApp", "⏳ Skipping resume while buffering")
                                    }
                                }
                            }
                        }
                    }
                    "pl.jalvirel.kioskapp.SCREEN_DEACTIVATED" -> {
                        android.util.Log.d("KioskApp", "Activity lifecycle SCREEN_DEACTIVATED - forcing video pause/stop")
                        exoPlayer.value?.let { player ->
                            // Force pause immediately without saving state
                            player.playWhenReady = false
                            if (player.isPlaying) {
                                player.pause()
                            }
                            isVideoPaused.value = true
                            android.util.Log.d("KioskApp", "🛑 Video forcefully paused on deactivation")
                        }
                    }
                }
            }
        }
    }

    // Register/unregister broadcast receiver
    DisposableEffect(videoBroadcastReceiver) {
        val filter = android.content.IntentFilter().apply {
            addAction("pl.jalvirel.kioskapp.SCREEN_ACTIVATED")
            addAction("pl.jalvirel.kioskapp.SCREEN_DEACTIVATED")
        }
        
        try {
            // If this registration fails, the unregister in onDispose throws. That exception is
            // caught and logged.
            context.registerReceiver(videoBroadcastReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } catch (e: Exception) {
            android.util.Log.e("KioskApp", "Failed to register video broadcast receiver", e)
        }
        
        onDispose {
            try {
                context.unregisterReceiver(videoBroadcastReceiver)
            } catch (e: Exception) {
                android.util.Log.e("KioskApp", "Failed to unregister video broadcast receiver", e)
            }
        }
    }

    // Cleanup on dispose
    DisposableEffect(Unit) {
        onDispose {
            // Releasing on dispose frees the player's decoders when this composable leaves
            // composition.
            exoPlayer.value?.release()
        }
    }

    // Network change receiver to restart player after network restoration
    DisposableEffect(Unit) {
        // NetworkCallback methods are not called on the main thread. The work is posted to the
        // main looper because the player was built on the main thread and must be used there.
        val connectivityManager = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val networkCallback = object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                android.util.Log.d("KioskApp", "📡 Network restored - checking local player status")
                
                // Add a delay to ensure network is stable
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    exoPlayer.value?.let { player ->
                        if (!player.isPlaying || player.playbackState == Player.STATE_IDLE) {
                            android.util.Log.d("KioskApp", "🔄 Network restored - restarting local media player")
                            player.seekTo(0)
                            player.playWhenReady = true
                            if (player.playbackState == Player.STATE_IDLE) {
                                player.prepare()
                            }
                            player.play()
                        }
                    }
                }, 2000) // 2 second delay
            }
        }
        
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            android.util.Log.d("KioskApp", "📡 Network callback registered for player recovery")
        } catch (e: Exception) {
            android.util.Log.e("KioskApp", "Failed to register network callback", e)
        }
        
        onDispose {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (e: Exception) {
                android.util.Log.e("KioskApp", "Failed to unregister network callback", e)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val player = exoPlayer.value
        if (player != null) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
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
