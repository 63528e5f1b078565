/*
 * Builds the hidden service screen as a scrolling column of cards. Each section owns its own
 * Compose state and launches its work in a coroutine scope tied to the composition. The top-level
 * composable creates the device-info collector and the token, settings, API and media managers
 * once, then hands them to the sections that need them. Above it sits the connection test, which
 * resolves the server's host, times a HEAD request to it, and turns the results into a rating and
 * a message. The remaining helpers draw cards, setting rows and a time picker.
 */
package pl.jalvirel.kioskapp.ui

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.jalvirel.kioskapp.DeviceInfoCollector
import pl.jalvirel.kioskapp.media.LocalMediaManager
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.network.NetworkManager
import pl.jalvirel.kioskapp.network.Result
import pl.jalvirel.kioskapp.network.Store
import pl.jalvirel.kioskapp.network.StoreInfoResponse
import pl.jalvirel.kioskapp.storage.AssignedStore
import pl.jalvirel.kioskapp.storage.SettingsManager
import pl.jalvirel.kioskapp.storage.TokenManager
import pl.jalvirel.kioskapp.update.UpdateManager
import pl.jalvirel.kioskapp.update.UpdateState
import java.net.InetAddress
import java.net.URL

/**
 * Measures the round trip to the server (the ApiManager address setting), whether it answers
 * and whether its host name resolves, and rates the connection from those.
 */
suspend fun testConnectionQuality(context: Context): ConnectionQuality = withContext(Dispatchers.IO) {
    val serverUrl = ApiManager.BASE_URL
    // The name lookup blocks, hence the IO dispatcher. Any failure here, a malformed address
    // included, counts as a DNS failure.
    val dnsWorking = try {
        InetAddress.getByName(URL(serverUrl).host)
        true
    } catch (e: Exception) {
        false
    }
    // Only the HEAD request is timed; the name lookup above is not part of the latency. An
    // unreachable server still yields a time, up to the request's timeouts.
    val start = SystemClock.elapsedRealtime()
    val serverReachable = NetworkManager(context).canReachServer(serverUrl)
    val pingLatency = SystemClock.elapsedRealtime() - start
    // For example, 120 ms gives Doskonała, 300 ms gives Dobra and 800 ms gives Słaba. A DNS or
    // server failure gives Brak połączenia whatever the time.
    val qualityRating = when {
        !dnsWorking || !serverReachable -> "Brak połączenia"
        pingLatency < 150 -> "Doskonała"
        pingLatency < 500 -> "Dobra"
        else -> "Słaba"
    }
    // A DNS failure is reported ahead of a server failure; with both working there is no message.
    val errorMessage = when {
        !dnsWorking -> "Błąd DNS: nie można rozwiązać ${URL(serverUrl).host}"
        !serverReachable -> "Serwer nie odpowiada: $serverUrl"
        else -> null
    }
    ConnectionQuality(pingLatency, serverReachable, dnsWorking, qualityRating, errorMessage)
}

/** A store row of the hidden settings' store search. */
@Composable
fun StoreItem(store: Store, enabled: Boolean, onClick: () -> Unit) {
    // enabled turns off only the click; the card is drawn the same either way.
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp).clickable(enabled = enabled, onClick = onClick)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(store.name, style = MaterialTheme.typography.titleSmall)
            Text("${store.address}, ${store.city} (${store.storeNumber})", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The shared frame of every section on the hidden screen: a titled card whose content follows a
 * divider.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            HorizontalDivider()
            content()
        }
    }
}

@Composable
private fun SettingRow(item: SettingItem, interactionSource: MutableInteractionSource? = null) {
    // The time field is read-only, so typing cannot change it. ScheduleSection hands the same
    // interaction source, together with a picker callback, to its observers. Without a passed
    // source, a remembered one of its own is used.
    when (item) {
        is SettingItem.Switch -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.label, modifier = Modifier.weight(1f))
            Switch(checked = item.checked, onCheckedChange = item.onCheckedChange)
        }
        is SettingItem.TextInput -> OutlinedTextField(
            value = item.value,
            onValueChange = item.onValueChange,
            label = { Text(item.label) },
            modifier = Modifier.fillMaxWidth()
        )
        is SettingItem.TimeInput -> OutlinedTextField(
            value = item.value,
            onValueChange = item.onValueChange,
            label = { Text(item.label) },
            readOnly = true,
            interactionSource = interactionSource ?: remember { MutableInteractionSource() },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

private fun showTimePicker(context: Context, current: String, onPicked: (String) -> Unit) {
    // For example, "08:30" opens the picker at 8:30, and a blank or unparsable value opens it at
    // 8:00. The picker is in 24-hour mode and returns zero-padded text, so 7:05 comes back as
    // "07:05"; cancelling calls nothing.
    val parts = current.split(":")
    TimePickerDialog(
        context,
        { _, hour, minute -> onPicked("%02d:%02d".format(hour, minute)) },
        parts.getOrNull(0)?.toIntOrNull() ?: 8,
        parts.getOrNull(1)?.toIntOrNull() ?: 0,
        true
    ).show()
}

/**
 * The service screen: system info, store, schedule and kiosk mode, media, network and factory
 * reset. Back calls onBack.
 */
@Composable
fun HiddenSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The managers are remembered, so each is built once while this screen stays in composition,
    // and the sections below share the same instances.
    val deviceInfoCollector = remember { DeviceInfoCollector(context) }
    val tokenManager = remember { TokenManager(context) }
    val settingsManager = remember { SettingsManager(context) }
    val apiManager = remember { ApiManager(context, tokenManager, deviceInfoCollector) }
    val localMediaManager = remember { LocalMediaManager(context) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Ukryte ustawienia", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            Button(onClick = onBack) { Text("Wróć") }
        }
        SystemInfoSection(context, deviceInfoCollector)
        StoreSection(settingsManager, apiManager)
        ScheduleSection(context, settingsManager, tokenManager, apiManager)
        MediaSection(context, localMediaManager)
        NetworkSection(context)
        UpdateSection(context)
        FactoryResetSection(context)
    }
}

@Composable
private fun SystemInfoSection(context: Context, deviceInfoCollector: DeviceInfoCollector) {
    // Device details are collected once, when the section first composes; only battery level,
    // charging and status stay live afterwards.
    val deviceInfo = remember { deviceInfoCollector.collectDeviceInfo() }
    val batteryLevel = remember { mutableStateOf(deviceInfo.batteryLevel) }
    val isCharging = remember { mutableStateOf(deviceInfo.batteryCharging) }
    // A null status from the collector shows as "Bateria".
    val batteryStatus = remember { mutableStateOf(deviceInfo.batteryStatus ?: "Bateria") }
    val isTestingConnection = remember { mutableStateOf(false) }
    val connectionQuality = remember { mutableStateOf<ConnectionQuality?>(null) }
    val scope = rememberCoroutineScope()

    DisposableEffect(context) {
        val receiver = BatteryReceiver(batteryLevel, isCharging, batteryStatus)
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering also delivers the current
        // battery state at once.
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Its result is the dispose action, which runs when this section leaves composition or the
        // context changes.
        batteryReceiverDisposableEffect(context, receiver)
    }

    Section("Informacje o systemie") {
        Text("Numer seryjny: ${deviceInfo.serialNumber}")
        Text("Model: ${deviceInfo.manufacturer} ${deviceInfo.model}")
        Text("System: ${deviceInfo.androidVersion} (API ${deviceInfo.apiLevel})")
        Text("Połączenie: ${deviceInfo.connectionType}")
        Text("Czas pracy: ${deviceInfo.uptimeFormatted}")
        Text("Bateria: ${batteryLevel.value}% · ${batteryStatus.value}${if (isCharging.value) " ⚡" else ""}")
        // Enabled only while isTestingConnection is false. That state is handed to the test call
        // along with the holder for the result.
        Button(
            onClick = { scope.launch { runContentConnectionTest(context, isTestingConnection, connectionQuality) } },
            enabled = !isTestingConnection.value
        ) {
            Text(if (isTestingConnection.value) "Testowanie..." else "Testuj połączenie")
        }
        // Nothing shows until a first test result is stored.
        connectionQuality.value?.let { quality ->
            Text("Jakość połączenia: ${quality.qualityRating}")
            Text("Ping: ${quality.pingLatency} ms · Serwer: ${if (quality.serverReachable) "OK" else "brak"} · DNS: ${if (quality.dnsWorking) "OK" else "brak"}")
            quality.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun StoreSection(settingsManager: SettingsManager, apiManager: ApiManager) {
    val scope = rememberCoroutineScope()
    val localStore = remember { mutableStateOf<AssignedStore?>(null) }
    val serverStore = remember { mutableStateOf<StoreInfoResponse?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isAssigning = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val foundStores = remember { mutableStateOf<List<Store>>(emptyList()) }

    // Runs once, when the section enters composition; loadStoreInfo gets the state holders for
    // both store lines and for the error.
    LaunchedEffect(Unit) {
        loadStoreInfo(settingsManager, apiManager, localStore, serverStore, errorMessage)
    }

    Section("Sklep") {
        // Each line shows "brak" while its value is null.
        Text("Sklep na tablecie: ${localStore.value?.let { "${it.name} (${it.number})" } ?: "brak"}")
        Text("Sklep na serwerze: ${serverStore.value?.let { "${it.name}, ${it.city} (${it.storeNumber})" } ?: "brak"}")
        errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = { scope.launch { RefreshStoreInfoAction(apiManager, isRefreshing, errorMessage, serverStore)(this) } },
            enabled = !isRefreshing.value
        ) { Text(if (isRefreshing.value) "Odświeżanie..." else "Odśwież informacje o sklepie") }

        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = { Text("Zmień sklep: szukaj") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            Button(onClick = {
                scope.launch {
                    // The query is sent as typed, empty included. A success replaces the found
                    // list, and a failure puts the exception's message in the section's error
                    // line.
                    when (val result = apiManager.searchStores(query.value)) {
                        is Result.Success -> foundStores.value = result.data
                        is Result.Failure -> errorMessage.value = result.exception.message
                    }
                }
            }) { Text("Szukaj") }
        }
        // Read once, so that the row content and the list's count always see the same list.
        val stores = foundStores.value
        // The callback reads the assigned store from settings again into the first line.
        // isAssigning and errorMessage go along for the assignment.
        val content = StoreItemContent(
            stores, scope, apiManager, settingsManager,
            { localStore.value = settingsManager.getAssignedStore() },
            isAssigning, errorMessage
        )
        // The height cap is needed: inside the screen's vertical scroll, a lazy list would
        // otherwise get an unbounded height, which Compose rejects.
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp)) {
            items(
                count = stores.size,
                key = StoreItemKey({ it.id }, stores),
                contentType = StoreItemContentType(NullContentType, stores)
            ) { index -> with(content) { invoke(index) } }
        }
    }
}

@Composable
private fun ScheduleSection(
    context: Context,
    settingsManager: SettingsManager,
    tokenManager: TokenManager,
    apiManager: ApiManager
) {
    val scope = rememberCoroutineScope()
    // The times are read from settings once and kept here until saved; the switch below, by
    // contrast, writes kiosk mode at once.
    val brightnessStart = remember { mutableStateOf(settingsManager.getBrightnessScheduleStart()) }
    val brightnessEnd = remember { mutableStateOf(settingsManager.getBrightnessScheduleEnd()) }
    val kioskMode = remember { mutableStateOf(settingsManager.isKioskModeEnabled()) }
    val isSaving = remember { mutableStateOf(false) }
    val saveError: MutableState<String?> = remember { mutableStateOf(null) }
    val saved = remember { mutableStateOf(false) }
    // Remembered sources keep the effect keys stable, so the observers below start once rather
    // than on each recomposition.
    val startSource = remember { MutableInteractionSource() }
    val endSource = remember { MutableInteractionSource() }

    LaunchedEffect(startSource) {
        // The callback given to the observer opens the picker at the shown start time; the chosen
        // time goes only into state, not into settings.
        ScheduleStartPressObserver(startSource) {
            showTimePicker(context, brightnessStart.value) { brightnessStart.value = it }
        }.run()
    }
    LaunchedEffect(endSource) {
        // The same for the end field, with the observer invoked with this effect's coroutine
        // scope.
        EndTimeInteractionEffect(endSource) {
            showTimePicker(context, brightnessEnd.value) { brightnessEnd.value = it }
        }(this)
    }

    Section("Harmonogram i tryb kiosku") {
        SettingRow(SettingItem.TimeInput("Włączenie ekranu", brightnessStart.value) { brightnessStart.value = it }, startSource)
        SettingRow(SettingItem.TimeInput("Wyłączenie ekranu", brightnessEnd.value) { brightnessEnd.value = it }, endSource)
        SettingRow(SettingItem.Switch("Tryb kiosku", kioskMode.value) {
            kioskMode.value = it
            // Kiosk mode is saved on each toggle, without the save button.
            settingsManager.setKioskModeEnabled(it)
        })
        Button(
            onClick = {
                scope.launch {
                    // The times, the error and the saving flag are passed as state holders, so the
                    // save call can read and update them.
                    saveHiddenSettings(
                        settingsManager, tokenManager, apiManager, context,
                        isSaving, saveError, brightnessStart, brightnessEnd
                    )
                    // Read after the save call returns: no error text means saved. The
                    // confirmation stays until a later save ends with an error.
                    saved.value = saveError.value == null
                }
            },
            enabled = !isSaving.value
        ) { Text(if (isSaving.value) "Zapisywanie..." else "Zapisz ustawienia") }
        saveError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (saved.value) Text("Ustawienia zapisane")
    }
}

@Composable
private fun MediaSection(context: Context, localMediaManager: LocalMediaManager) {
    val scope = rememberCoroutineScope()
    val currentMedia = remember { mutableStateOf<LocalMediaManager.LocalMediaMetadata?>(null) }
    val allMedia = remember { mutableStateOf<List<LocalMediaManager.LocalMediaMetadata>>(emptyList()) }
    val storageInfo = remember { mutableStateOf<LocalMediaManager.StorageInfo?>(null) }
    val isSyncing = remember { mutableStateOf(false) }
    val isClearing = remember { mutableStateOf(false) }
    val actionResult = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // The active item is fetched only when the check, run with this effect's scope, returns
        // true; otherwise the line shows "brak".
        currentMedia.value = if (ActiveMediaCheck(localMediaManager)(this)) {
            localMediaManager.getActiveMediaForCurrentTime()
        } else {
            null
        }
        // All three values load once, on entering composition; after that, only the sync and clear
        // actions are handed these holders.
        allMedia.value = localMediaManager.getAllMediaMetadata()
        storageInfo.value = localMediaManager.getStorageInfo()
    }

    Section("Media") {
        Text("Aktywne media: ${currentMedia.value?.let { "${it.title} (ID ${it.id})" } ?: "brak"}")
        // The list is sorted anew on each recomposition. Size uses integer division, so 1,500
        // bytes shows as 1 KB and 500 bytes as 0 KB.
        allMedia.value.sortedWith(MediaByActiveFromComparator).forEach { media ->
            Text("• ${media.title} (ID ${media.id}) · ${media.status} · ${media.fileSize / 1024} KB")
        }
        storageInfo.value?.let { Text("Pamięć: ${it.totalFiles} plików, ${it.totalSizeMB} MB") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    scope.launch {
                        // Sync runs inside a coroutine of this section's scope and receives the
                        // same holders the list reads from, as clear does.
                        MediaSyncAction(context, localMediaManager, isSyncing, actionResult, currentMedia, allMedia, storageInfo).run()
                    }
                },
                enabled = !isSyncing.value
            ) { Text(if (isSyncing.value) "Synchronizacja..." else "Synchronizuj media") }
            // Clear runs directly in the click handler, not in a coroutine, and is disabled while
            // isClearing is true.
            Button(
                onClick = {
                    MediaClearCacheAction(localMediaManager, isClearing, actionResult, currentMedia, allMedia, storageInfo).run()
                },
                enabled = !isClearing.value
            ) { Text("Wyczyść cache") }
        }
        actionResult.value?.let { Text(it) }
    }
}

@Composable
private fun NetworkSection(context: Context) {
    val isHeartbeatLoading = remember { mutableStateOf(false) }
    val heartbeatStatus = remember { mutableStateOf<String?>(null) }
    Section("Sieć") {
        // The action runs from the click handler with the loading flag and the status holder, and
        // the button is disabled while that flag is true.
        Button(
            onClick = { NetworkHeartbeatAction(context, isHeartbeatLoading, heartbeatStatus).run() },
            enabled = !isHeartbeatLoading.value
        ) { Text("Wymuś heartbeat") }
        heartbeatStatus.value?.let { Text(it) }
    }
}

/** The app update: its state, a check, and download and install now. */
@Composable
private fun UpdateSection(context: Context) {
    // One shared UpdateManager instance; collectAsState recomposes this section on each new update
    // state.
    val updateManager = remember { UpdateManager.getInstance(context) }
    val state = updateManager.updateState.collectAsState().value
    Section("Aktualizacja aplikacji") {
        // Each state maps to one status line, and an Error shows its own message as it is.
        Text(
            when (state) {
                is UpdateState.Idle -> "Brak informacji o aktualizacji"
                is UpdateState.CheckingForUpdate -> "Sprawdzanie aktualizacji..."
                is UpdateState.NoUpdateAvailable -> "Aplikacja jest aktualna"
                is UpdateState.UpdateAvailable -> "Dostępna wersja ${state.update.version} (build ${state.update.buildNumber})"
                is UpdateState.Downloading -> "Pobieranie wersji ${state.update.version}: ${state.progress}%"
                is UpdateState.Downloaded -> "Pobrano wersję ${state.update.version}"
                is UpdateState.Installing -> "Instalowanie wersji ${state.update.version}..."
                is UpdateState.Waiting -> "Wersja ${state.update.version} czeka: ${state.reason}"
                is UpdateState.Completed -> "Zainstalowano wersję ${state.update.version}"
                is UpdateState.Error -> state.message
            }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { updateManager.forceCheckUpdate() }) { Text("Sprawdź aktualizacje") }
            // Enabled only when an update is available, downloaded or waiting; the check button is
            // always enabled.
            Button(
                onClick = { updateManager.startManualUpdate() },
                enabled = state is UpdateState.UpdateAvailable || state is UpdateState.Downloaded || state is UpdateState.Waiting
            ) { Text("Pobierz i zainstaluj teraz") }
        }
    }
}

@Composable
private fun FactoryResetSection(context: Context) {
    val showConfirmation = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val showError = remember { mutableStateOf(false) }
    val isProcessing = remember { mutableStateOf(false) }

    Section("Reset fabryczny") {
        // This only opens the confirmation and resets nothing itself; the button stays off while
        // isProcessing is true.
        Button(onClick = { showConfirmation.value = true }, enabled = !isProcessing.value) {
            Text("Przywróć ustawienia fabryczne")
        }
        // The error line shows only when showError is true, and its text starts empty.
        if (showError.value) Text(errorMessage.value, color = MaterialTheme.colorScheme.error)
    }

    // The dialog is composed outside the card, at this composable's level, and only while
    // showConfirmation is true.
    if (showConfirmation.value) {
        // Confirm hides the dialog and sets isProcessing before calling performFactoryReset, so
        // the button is disabled from the next frame on. Tapping outside or pressing Anuluj only
        // closes the dialog.
        AlertDialog(
            onDismissRequest = { showConfirmation.value = false },
            title = { Text("Reset fabryczny") },
            text = { Text("Wszystkie dane urządzenia zostaną usunięte. Kontynuować?") },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmation.value = false
                    isProcessing.value = true
                    performFactoryReset(context, errorMessage, showError, isProcessing)
                }) { Text("Resetuj") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmation.value = false }) { Text("Anuluj") }
            }
        )
    }
}
