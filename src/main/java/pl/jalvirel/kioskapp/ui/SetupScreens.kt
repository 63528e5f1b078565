/*
 * Compose screens for setting up a kiosk tablet: a loading state, an error state, an offline
 * screen that falls back to playing local media, WiFi selection, registration with an activation
 * password, and store assignment. Each screen takes its state as parameters and reports user
 * actions through callbacks. It keeps only short-lived UI state of its own: the network whose
 * password dialog is open, the typed passwords and a snackbar host. The three setup screens show
 * errors through the shared ErrorRow, which draws nothing for a null message. Button, icon, label
 * and top-bar content comes from the shared ComposableSingletonsSetupScreens holder.
 */
package pl.jalvirel.kioskapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import pl.jalvirel.kioskapp.VideoPlayerPlaceholder
import pl.jalvirel.kioskapp.media.LocalMediaManager
import pl.jalvirel.kioskapp.network.Store
import pl.jalvirel.kioskapp.wifi.WifiNetwork
import pl.jalvirel.kioskapp.wifi.WifiPasswordDialog

/**
 * Centres a spinner above the message in the whole available space, with no way for the user to
 * act.
 */
@Composable
fun LoadingScreen(message: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Spacer(modifier = Modifier.height(16.dp))
        Text(message, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Shows the error text with two actions, retry and WiFi settings, passed straight through to the
 * caller's callbacks.
 */
@Composable
fun ErrorScreen(errorMessage: String, onRetry: () -> Unit, onWifiSettings: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(errorMessage, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleLarge)
        Button(onClick = onRetry, content = ComposableSingletonsSetupScreens.retryButtonContent)
        Button(onClick = onWifiSettings, content = ComposableSingletonsSetupScreens.checkWifiButtonContent)
    }
}

/**
 * Plays the media active now, as the video screen does; without any it tells that there is no
 * internet and offers WiFi settings and a retry.
 */
@Composable
fun NoInternetScreenWithMediaCheck(onOpenWifiSettings: () -> Unit, onRetry: () -> Unit, refreshTrigger: Int = 0) {
    // The media manager is built from the composition's context, so the check runs against this
    // app's local media store.
    val context = LocalContext.current
    // remember has no keys, so one check object is built per entry into the composition and reused
    // on every recomposition.
    val activeMediaCheck = remember { ActiveMediaCheck(LocalMediaManager(context)) }
    // Starts false, so the offline column is drawn first and stays until a check returns true.
    val hasActiveMedia = remember { mutableStateOf(false) }
    // Keyed on refreshTrigger, so each new trigger value cancels any running check and starts a
    // fresh one. The previous result stays on screen until the new one arrives.
    LaunchedEffect(refreshTrigger) {
        // The check gets the effect's coroutine scope and its Boolean result replaces the flag,
        // which recomposes this screen.
        hasActiveMedia.value = activeMediaCheck(this)
    }
    if (hasActiveMedia.value) {
        // The same refreshTrigger goes to the player, so a retry both rechecks the media and
        // refreshes the player.
        VideoPlayerPlaceholder(refreshTrigger = refreshTrigger)
        // The early return keeps the offline column from being drawn under the player.
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Brak połączenia z internetem", style = MaterialTheme.typography.headlineSmall)
        Button(onClick = onOpenWifiSettings, content = ComposableSingletonsSetupScreens.configureWifiButtonContent)
        Button(onClick = onRetry, content = ComposableSingletonsSetupScreens.retryButtonContentWhite)
    }
}

/**
 * Shared by the setup screens: a null message takes no space, so the layout shifts down only while
 * an error is shown.
 */
@Composable
private fun ErrorRow(errorMessage: String?, onClearError: () -> Unit) {
    if (errorMessage == null) return
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the text take the leftover width, which keeps the close button at the
        // right edge even for long messages.
        Text(errorMessage, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
        IconButton(onClick = onClearError, content = ComposableSingletonsSetupScreens.closeErrorIcon)
    }
}

@Composable
fun SetupWiFiScreen(
    availableNetworks: List<WifiNetwork>,
    isScanning: Boolean,
    isConnecting: Boolean,
    errorMessage: String?,
    onScanNetworks: () -> Unit,
    onConnectToNetwork: (WifiNetwork) -> Unit,
    onClearError: () -> Unit,
    onExitSetup: () -> Unit
) {
    // Holds the network whose password dialog is open; null means no dialog.
    val showPasswordDialog = remember { mutableStateOf<WifiNetwork?>(null) }
    // Typed password, kept apart from the dialog state so both paths that close the dialog can
    // clear it.
    val password = remember { mutableStateOf("") }
    // Keyed on Unit, so the scan runs once when the screen enters the composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { onScanNetworks() }

    Scaffold(topBar = ComposableSingletonsSetupScreens.deviceSetupTopBar) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // On the top bar's colour, where the white back arrow shows.
            val barColors = MaterialTheme.colorScheme
            Row(
                modifier = Modifier.fillMaxWidth().background(barColors.primary).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onExitSetup, content = ComposableSingletonsSetupScreens.backIcon)
                Text("Wybierz sieć WiFi", style = MaterialTheme.typography.titleMedium, color = barColors.onPrimary, modifier = Modifier.weight(1f))
                // Disabled while scanning or connecting, so a new scan never starts during either
                // one.
                Button(
                    onClick = onScanNetworks,
                    enabled = !isScanning && !isConnecting,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = barColors.onPrimary,
                        contentColor = barColors.primary,
                        disabledContainerColor = barColors.onPrimary.copy(alpha = 0.6f),
                        disabledContentColor = barColors.primary
                    )
                ) {
                    Text(if (isScanning) "Skanowanie..." else "Skanuj")
                }
            }
            // The connecting notice and the error row sit between the bar and the list, pushing
            // the list down while shown.
            if (isConnecting) Text("Łączenie...", modifier = Modifier.padding(16.dp))
            ErrorRow(errorMessage, onClearError)
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by bssid, so each network in the list must have a distinct bssid,
                // as lazy lists reject duplicate keys. Equal keys also keep a row's state when the
                // scan order changes.
                val key: (WifiNetwork) -> Any = { it.bssid }
                items(
                    count = availableNetworks.size,
                    key = WifiItemKey(key, availableNetworks),
                    contentType = WifiItemContentType(WifiNullContentType, availableNetworks)
                ) { index ->
                    WifiItemContent(availableNetworks, onConnectToNetwork, showPasswordDialog)(this, index)
                }
            }
        }
    }

    // Drawn after the Scaffold, so the dialog appears above the whole screen. Both connect and
    // dismiss close it and empty the password, so the next network starts with a blank field.
    showPasswordDialog.value?.let { network ->
        WifiPasswordDialog(
            network = network,
            password = password.value,
            onPasswordChange = { password.value = it },
            onConnect = {
                showPasswordDialog.value = null
                password.value = ""
                onConnectToNetwork(network)
            },
            onDismiss = {
                showPasswordDialog.value = null
                password.value = ""
            }
        )
    }
}

@Composable
fun RegistrationScreen(
    isRegistering: Boolean,
    errorMessage: String?,
    onRegisterDevice: (String) -> Unit,
    onClearError: () -> Unit
) {
    // Held with remember, so the typed password survives recomposition but not recreation of the
    // activity.
    val activationPassword = remember { mutableStateOf("") }
    Scaffold(topBar = ComposableSingletonsSetupScreens.deviceSetupTopBar) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Rejestracja urządzenia", style = MaterialTheme.typography.headlineSmall)
            // The field is disabled while registering, so the password sent cannot change before
            // the result comes back.
            OutlinedTextField(
                value = activationPassword.value,
                onValueChange = { activationPassword.value = it },
                label = ComposableSingletonsSetupScreens.activationPasswordLabel,
                placeholder = ComposableSingletonsSetupScreens.activationPasswordPlaceholder,
                leadingIcon = ComposableSingletonsSetupScreens.lockIcon,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                enabled = !isRegistering,
                modifier = Modifier.fillMaxWidth()
            )
            ErrorRow(errorMessage, onClearError)
            // Enabled only when not registering and the field has a non-whitespace character. For
            // example, "   " keeps the button disabled, while " a1 " enables it and is sent as
            // typed.
            Button(
                onClick = { onRegisterDevice(activationPassword.value) },
                enabled = !isRegistering && activationPassword.value.isNotBlank()
            ) {
                // While registering, the spinner replaces the label inside the button, so the
                // button keeps its place in the column.
                if (isRegistering) CircularProgressIndicator() else Text("Zarejestruj")
            }
        }
    }
}

@Composable
fun StoreAssignmentScreen(
    availableStores: List<Store>,
    searchQuery: String,
    isSearching: Boolean,
    isAssigning: Boolean,
    errorMessage: String?,
    successMessage: String?,
    onSearchQueryChange: (String) -> Unit,
    onStoreSelected: (Store) -> Unit,
    onClearError: () -> Unit,
    onClearSuccess: () -> Unit
) {
    // Remembered so the host and any snackbar it shows persist across recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the message, so each new non-null message shows one snackbar. showSnackbar suspends
    // until the snackbar is dismissed or times out, and only then is onClearSuccess called. If the
    // message changes first, the effect restarts and the old message's clear call is skipped.
    LaunchedEffect(successMessage) {
        successMessage?.let {
            snackbarHostState.showSnackbar(it)
            onClearSuccess()
        }
    }
    Scaffold(
        topBar = ComposableSingletonsSetupScreens.storeAssignmentTopBar,
        snackbarHost = { SnackbarHost(snackbarHostState, snackbar = ComposableSingletonsSetupScreens.storeSnackbar) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // The query is hoisted: the field shows only what the caller passes back, so
            // onSearchQueryChange must update searchQuery or typing has no effect.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                label = ComposableSingletonsSetupScreens.storeSearchLabel,
                placeholder = ComposableSingletonsSetupScreens.storeSearchPlaceholder,
                leadingIcon = ComposableSingletonsSetupScreens.searchIcon,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            if (isSearching) CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            ErrorRow(errorMessage, onClearError)
            // While assigning, a card sits above the list, and the same flag goes to every row.
            if (isAssigning) Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsSetupScreens.assigningStoreCardContent)
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Stores are keyed by id, so ids in the list must be distinct.
                val key: (Store) -> Any = { it.id }
                items(
                    count = availableStores.size,
                    key = StoreItemKey(key, availableStores),
                    contentType = StoreItemContentType(StoreNullContentType, availableStores)
                ) { index ->
                    StoreAssignmentItemContent(availableStores, isAssigning, onStoreSelected)(this, index)
                }
            }
        }
    }
}

/** A store row of the store assignment list. */
@Composable
fun NativeStoreItem(store: Store, enabled: Boolean, onClick: () -> Unit) {
    // With enabled false the card ignores taps but is still drawn.
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(enabled = enabled, onClick = onClick)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            ComposableSingletonsSetupScreens.storeLocationIcon()
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(store.name, style = MaterialTheme.typography.titleMedium)
                // Address and city are joined with a comma, for example "Rynek 1, Kraków".
                Text("${store.address}, ${store.city}", style = MaterialTheme.typography.bodyMedium)
                Text("Nr ${store.storeNumber}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
