/*
 * Drives a kiosk's setup flow by holding the current AppState plus a set of busy flags and message
 * texts that the UI observes as StateFlows. Connectivity events from NetworkManager pass through a
 * 500 ms debounce into one decision step. That step picks NoInternet, ReadyOffline, Error,
 * Registration, StoreAssignment or Ready, and refreshes the access token before Ready. UI actions
 * (WiFi scan and connect, registration, store search and assignment, logout) each run in
 * viewModelScope, toggle their own busy flag, write errors or success text, and on success move
 * the state forward or re-run the decision. "Configured" is read from TokenManager and
 * SettingsManager, so clearing tokens or saving a store changes the next decision.
 */
package pl.jalvirel.kioskapp

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.network.AppState
import pl.jalvirel.kioskapp.network.ErrorType
import pl.jalvirel.kioskapp.network.NetworkManager
import pl.jalvirel.kioskapp.network.Result
import pl.jalvirel.kioskapp.network.Store
import pl.jalvirel.kioskapp.service.HeartbeatWorker
import pl.jalvirel.kioskapp.storage.SettingsManager
import pl.jalvirel.kioskapp.storage.TokenManager
import pl.jalvirel.kioskapp.wifi.WifiNetwork
import pl.jalvirel.kioskapp.wifi.connectToWifiNetwork
import pl.jalvirel.kioskapp.wifi.scanWifiNetworks

/**
 * Keeps the Context for the whole life of the view model. It is used for the WiFi system service,
 * for SettingsManager, for opening WiFi settings and for triggering the heartbeat worker.
 */
class KioskViewModel(
    private val context: Context,
    private val networkManager: NetworkManager,
    private val tokenManager: TokenManager,
    private val apiManager: ApiManager,
    private val deviceInfoCollector: DeviceInfoCollector
) : ViewModel() {

    // ===============================
    // INITIALIZATION
    // ===============================

    private val settingsManager = SettingsManager(context)

    // ===============================
    // STATE MANAGEMENT
    // ===============================

    private val _appState = MutableStateFlow<AppState>(AppState.Loading)
    /**
     * Starts as Loading and stays there until the first debounced network decision finishes. That
     * happens no earlier than 500 ms after NetworkManager first emits a status.
     */
    val appState: StateFlow<AppState> = _appState.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    /**
     * Carries informational text as well as failures, such as the "connecting" notice and the
     * WiFi-settings notice; null means nothing to show.
     */
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _availableNetworks = MutableStateFlow<List<WifiNetwork>>(emptyList())
    /**
     * Replaced as a whole by each scan callback; a failed scan leaves the previous list in place.
     */
    val availableNetworks: StateFlow<List<WifiNetwork>> = _availableNetworks.asStateFlow()

    private val _isWifiScanning = MutableStateFlow(false)
    /**
     * Set true when a scan starts and cleared either in the scan callback or in the scan's catch
     * block.
     */
    val isWifiScanning: StateFlow<Boolean> = _isWifiScanning.asStateFlow()

    private val _isWifiConnecting = MutableStateFlow(false)
    val isWifiConnecting: StateFlow<Boolean> = _isWifiConnecting.asStateFlow()

    private val _isRegistering = MutableStateFlow(false)
    val isRegistering: StateFlow<Boolean> = _isRegistering.asStateFlow()

    private val _storeSearchQuery = MutableStateFlow("")
    /**
     * Mirrors every query passed to updateStoreSearchQuery, including ones shorter than the 3
     * characters needed to search.
     */
    val storeSearchQuery: StateFlow<String> = _storeSearchQuery.asStateFlow()

    private val _availableStores = MutableStateFlow<List<Store>>(emptyList())
    /**
     * Emptied for queries under 3 characters and on any failed search, so a stale list never sits
     * beside an error.
     */
    val availableStores: StateFlow<List<Store>> = _availableStores.asStateFlow()

    private val _isSearchingStores = MutableStateFlow(false)
    val isSearchingStores: StateFlow<Boolean> = _isSearchingStores.asStateFlow()

    private val _isAssigningStore = MutableStateFlow(false)
    val isAssigningStore: StateFlow<Boolean> = _isAssigningStore.asStateFlow()

    // Success messages
    private val _successMessage = MutableStateFlow<String?>(null)
    /**
     * Only assignStore sets this, and only clearSuccess resets it.
     */
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()

    // Debounce for network changes
    private var networkChangeJob: Job? = null

    // Search job for cancelling previous searches
    private var searchJob: Job? = null

    // ===============================
    // APP INITIALIZATION & LIFECYCLE
    // ===============================

    init {
        // Runs after the property initializers above it, so the flows and the two Job fields exist
        // before the first network status is handled.
        initializeApp()
    }

    private fun initializeApp() {
        // collect does not return while the status flow is active, so this coroutine lives until
        // viewModelScope is cancelled when the view model is cleared.
        viewModelScope.launch {
            Log.d("KioskViewModel", "Starting app initialization")

            // handleNetworkStatusChange only launches a job and returns, so a burst of emissions
            // keeps replacing the pending job instead of queueing decisions.
            networkManager.networkStatusFlow().collect { isConnected ->
                handleNetworkStatusChange(isConnected)
            }
        }
    }

    /**
     * Debounces by cancelling the pending job and starting a new one that waits 500 ms. Example:
     * true at t=0 and false at t=200 ms cancels the first job in its delay, and only false is
     * decided, at about t=700 ms. Direct callers share the same job, so their call and a flow
     * emission replace each other.
     */
    private suspend fun handleNetworkStatusChange(hasInternet: Boolean) {
        Log.d("KioskViewModel", "Network status changed: hasInternet=$hasInternet (debouncing for 500ms)")

        // Cancel any previous network change processing
        networkChangeJob?.cancel()

        // Start new debounced network change processing
        networkChangeJob = viewModelScope.launch {
            // Wait 500ms before processing the change
            delay(500)

            Log.d("KioskViewModel", "Processing network change after debounce: hasInternet=$hasInternet")

            // Configured means both a stored registration and a saved store. Either one missing
            // counts as not configured for the offline and error branches.
            val isConfigured = tokenManager.isDeviceRegistered() && settingsManager.isStoreAssigned()

            // Order matters because the first matching branch wins. The four connectivity branches
            // run first, and the server is probed only when internet is present. Registration is
            // checked before store assignment, so a device lacking both goes to Registration. When
            // the server is unreachable and the device is not configured, canReachServer is called
            // again by the fourth branch. Example: internet up, server reachable, registered, no
            // store gives StoreAssignment.
            when {
                // Brak internetu + nie skonfigurowane = NoInternet
                !hasInternet && !isConfigured -> {
                    Log.d("KioskViewModel", "No internet and not configured - showing NoInternet")
                    _appState.value = AppState.NoInternet
                }

                // Brak internetu + skonfigurowane = Offline mode
                !hasInternet && isConfigured -> {
                    Log.d("KioskViewModel", "No internet but configured - going ReadyOffline")
                    _appState.value = AppState.ReadyOffline
                }

                // Jest internet + nie może połączyć się z serwerem + skonfigurowane = Offline mode
                hasInternet && !networkManager.canReachServer(ApiManager.serverUrl("https://api.kiosk.example")) && isConfigured -> {
                    Log.d("KioskViewModel", "Server unreachable but configured - going ReadyOffline")
                    _appState.value = AppState.ReadyOffline
                }

                // Jest internet + nie może połączyć się z serwerem + nie skonfigurowane = Error
                hasInternet && !networkManager.canReachServer(ApiManager.serverUrl("https://api.kiosk.example")) && !isConfigured -> {
                    Log.e("KioskViewModel", "Server unreachable and not configured - showing error")
                    _appState.value = AppState.Error("Nie można połączyć z serwerem")
                }

                // Jest wszystko ale nie zarejestrowane
                !tokenManager.isDeviceRegistered() -> {
                    _appState.value = AppState.Registration
                }

                // Zarejestrowane ale nie przypisane do sklepu
                !settingsManager.isStoreAssigned() -> {
                    _appState.value = AppState.StoreAssignment
                }

                // Wszystko gotowe - odśwież token i idź do Ready
                else -> {
                    // Reached only when online, the server is reachable, and both registration and
                    // store are present.
                    refreshTokenAndGoReady()
                }
            }
        }
    }

    /**
     * Maps the refresh result to a state. Only UNAUTHORIZED discards the tokens; timeouts, network
     * failures and unknown errors keep them and go to ReadyOffline, so a configured kiosk keeps
     * running while the server is unavailable.
     */
    private suspend fun refreshTokenAndGoReady() {
        when (val result = apiManager.refreshAccessToken()) {
            is Result.Success -> {
                Log.d("KioskViewModel", "Access token refreshed successfully")
                _appState.value = AppState.Ready
            }
            is Result.Failure -> {
                when (result.errorType) {
                    ErrorType.NETWORK_TIMEOUT -> {
                        Log.w("KioskViewModel", "Server timeout - going offline mode (keeping tokens)")
                        _appState.value = AppState.ReadyOffline
                    }
                    ErrorType.NETWORK_FAILURE -> {
                        Log.w("KioskViewModel", "Network failure - going offline mode (keeping tokens)")
                        _appState.value = AppState.ReadyOffline
                    }
                    ErrorType.UNAUTHORIZED -> {
                        Log.e("KioskViewModel", "Token actually invalid - clearing and re-registering")
                        // Clearing tokens before switching to Registration means later decisions
                        // also see the device as unregistered.
                        tokenManager.clearTokens()
                        _appState.value = AppState.Registration
                    }
                    ErrorType.UNKNOWN -> {
                        Log.w("KioskViewModel", "Unknown error - going offline mode to be safe")
                        _appState.value = AppState.ReadyOffline
                    }
                }
            }
        }
    }

    // ===============================
    // WIFI MANAGEMENT
    // ===============================

    fun scanWifiNetworks() {
        viewModelScope.launch {
            _isWifiScanning.value = true

            try {
                // If the service is not a WifiManager, the cast throws and the catch below shows
                // the scan error.
                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

                // Results arrive through the callback, and the busy flag is cleared there, so it
                // stays true until results are delivered rather than when this call returns.
                scanWifiNetworks(wifiManager) { networks ->
                    _availableNetworks.value = networks
                    _isWifiScanning.value = false
                }

            } catch (e: Exception) {
                Log.e("KioskViewModel", "Error scanning WiFi networks", e)
                _isWifiScanning.value = false
                _errorMessage.value = "Błąd skanowania sieci WiFi"
            }
        }
    }

    fun connectToWifi(network: WifiNetwork, password: String) {
        viewModelScope.launch {
            _isWifiConnecting.value = true

            try {
                Log.d("KioskViewModel", "Attempting to connect to WiFi: ${network.ssid}")
                // Reuses the error channel for a progress notice; it is cleared on success or
                // replaced by the failure text.
                _errorMessage.value = "Łączenie z siecią ${network.ssid}..."

                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                
                Log.d("KioskViewModel", "Android 13+ WiFi connection approach")
                
                connectToWifiNetwork(context, wifiManager, network, password)
                
                // Waliduj połączenie przez sprawdzenie po krótkiej przerwie
                Log.d("KioskViewModel", "Waiting for WiFi connection to establish...")
                // A single fixed wait followed by one check, with no retry. A network that takes
                // longer than 5 s to come up is reported as a failure here, even if the status
                // flow later picks it up.
                delay(5000) // 5 sekund na połączenie
                
                // Sprawdź status połączenia
                val connectionInfo = networkManager.isConnectedToInternet()
                val wifiInfo = networkManager.getConnectionType()
                
                Log.d("KioskViewModel", "Connection check: isConnected=$connectionInfo, type=$wifiInfo")
                
                if (connectionInfo) {
                    Log.d("KioskViewModel", "WiFi connected successfully")
                    _errorMessage.value = null
                    // Goes through the same debounced decision as the status flow, so the screen
                    // moves on about 500 ms later.
                    handleNetworkStatusChange(true)
                } else {
                    Log.w("KioskViewModel", "WiFi connection failed or no internet access")
                    _errorMessage.value = "Nie udało się połączyć z siecią ${network.ssid}. Sprawdź hasło i spróbuj ponownie."
                }

            } catch (e: Exception) {
                Log.e("KioskViewModel", "Error connecting to WiFi", e)
                _errorMessage.value = "Błąd połączenia z siecią WiFi: ${e.message}"
            } finally {
                // Runs on success, failure and cancellation alike, so the connect button cannot
                // stay locked.
                _isWifiConnecting.value = false
            }
        }
    }

    // ===============================
    // DEVICE REGISTRATION
    // ===============================

    fun registerDevice(activationPassword: String) {
        viewModelScope.launch {
            Log.d("KioskViewModel", "registerDevice() called")
            _isRegistering.value = true
            
            // IMPORTANT: Clear any previous error at start of registration
            Log.d("KioskViewModel", "Clearing previous error at start of registration")
            // Without this reset, a failure from an earlier attempt would stay on screen during a
            // new attempt.
            _errorMessage.value = null

            try {
                val deviceInfo = deviceInfoCollector.collectDeviceInfo()
                // The serial number from DeviceInfoCollector is the identity sent to the server
                // together with the activation password.
                val serialNumber = deviceInfo.serialNumber

                Log.d("KioskViewModel", "Attempting to register device: $serialNumber")
                
                when (val result = apiManager.registerDevice(
                    serialNumber = serialNumber,
                    activationPassword = activationPassword
                )) {
                    is pl.jalvirel.kioskapp.network.Result.Success -> {
                        // The heartbeat is sent before the state change; sendInitialHeartbeat
                        // swallows its own failures, so a failed heartbeat never blocks moving on.
                        Log.d("KioskViewModel", "Device registered successfully")

                        // Send initial heartbeat after successful registration
                        sendInitialHeartbeat()

                        // Check if already assigned to store
                        if (settingsManager.isStoreAssigned()) {
                            // A store can already be saved locally. For example, after
                            // logoutDevice clears only the tokens, re-registering goes straight to
                            // Ready without another assignment.
                            _appState.value = AppState.Ready
                        } else {
                            _appState.value = AppState.StoreAssignment
                        }
                    }
                    is pl.jalvirel.kioskapp.network.Result.Failure -> {
                        Log.e("KioskViewModel", "Registration failed: ${result.exception.message}")
                        
                        Log.d("KioskViewModel", "Setting error message to: ${result.exception.message}")
                        // The exception message may be null, and in that case this clears the
                        // error text instead of showing one.
                        _errorMessage.value = result.exception.message
                        Log.d("KioskViewModel", "Error message set, current value: ${_errorMessage.value}")
                    }
                }

            } catch (e: Exception) {
                Log.e("KioskViewModel", "Registration exception", e)
                _errorMessage.value = "Błąd podczas rejestracji urządzenia"
            } finally {
                // Clears the busy flag on every outcome, including the generic exception path.
                _isRegistering.value = false
            }
        }
    }

    // ===============================
    // PUBLIC METHODS FOR UI
    // ===============================

    /**
     * Show WiFi setup screen
     */
    fun showWifiSetup() {
        // SetupWiFi can be overwritten by a pending debounced decision or a later status emission
        // while the user is on this screen.
        _appState.value = AppState.SetupWiFi
        scanWifiNetworks()
    }

    /**
     * Exit WiFi setup and return to normal flow
     */
    fun exitWifiSetup() {
        viewModelScope.launch {
            // When online, the full decision is re-run after the debounce. When offline, the state
            // is set to NoInternet at once, without the configured check that would otherwise pick
            // ReadyOffline.
            if (networkManager.isConnectedToInternet()) {
                handleNetworkStatusChange(true)
            } else {
                _appState.value = AppState.NoInternet
            }
        }
    }

    /**
     * Clear error message
     */
    fun clearError() {
        Log.d("KioskViewModel", "clearError() called - clearing error message")
        _errorMessage.value = null
    }

    /**
     * Clear success message
     */
    fun clearSuccess() {
        _successMessage.value = null
    }

    /**
     * Force refresh of app state
     */
    fun refreshAppState() {
        viewModelScope.launch {
            // Takes a fresh connectivity reading and feeds it through the same debounced decision
            // as a flow emission.
            val hasInternet = networkManager.isConnectedToInternet()
            handleNetworkStatusChange(hasInternet)
        }
    }

    /**
     * Send initial heartbeat after successful registration
     */
    private suspend fun sendInitialHeartbeat() {
        // Every failure is only logged, so callers such as registerDevice continue whatever the
        // heartbeat outcome.
        try {
            Log.d("KioskViewModel", "Sending initial heartbeat after registration")
            when (val result = apiManager.sendHeartbeat()) {
                is pl.jalvirel.kioskapp.network.Result.Success -> {
                    Log.d("KioskViewModel", "Initial heartbeat sent successfully")
                }
                is pl.jalvirel.kioskapp.network.Result.Failure -> {
                    Log.w("KioskViewModel", "Initial heartbeat failed: ${result.exception.message}")
                    // Don't show error to user, this is background operation
                }
            }
        } catch (e: Exception) {
            Log.w("KioskViewModel", "Initial heartbeat exception", e)
            // Don't show error to user, this is background operation
        }
    }

    /**
     * Open system WiFi settings
     */
    fun openWifiSettings() {
        try {
            Log.d("KioskViewModel", "Opening system WiFi settings")
            // The activity comes from a static reference on MainActivity. When it is null,
            // settings are still opened with a null activity and no notice is shown.
            val activity = MainActivity.instance
            if (activity != null) {
                Log.d("KioskViewModel", "✅ MainActivity found, opening WiFi settings")
                pl.jalvirel.kioskapp.wifi.openWifiSettings(context, activity)
                _errorMessage.value = "Otwarto ustawienia WiFi. Połącz się z siecią i wróć do aplikacji."
            } else {
                Log.w("KioskViewModel", "⚠️ MainActivity.instance is null - trying anyway")
                pl.jalvirel.kioskapp.wifi.openWifiSettings(context, null)
            }
        } catch (e: Exception) {
            Log.e("KioskViewModel", "Failed to open WiFi settings", e)
            _errorMessage.value = "Nie udało się otworzyć ustawień WiFi: ${e.message}"
        }
    }

    // ===============================
    // STORE ASSIGNMENT METHODS
    // ===============================

    /**
     * Search stores by query (called when user types)
     */
    private fun searchStores(query: String) {
        // Cancel previous search
        searchJob?.cancel()

        searchJob = viewModelScope.launch {
            // The length check runs inside the new job, after the previous search is cancelled.
            // Typing down to fewer than 3 characters therefore stops any in-flight search and
            // empties the list at once, with no delay. Example: "ab" gives an empty list, while
            // "abc" calls the API after 300 ms.
            if (query.length < 3) {
                _availableStores.value = emptyList()
                return@launch
            }

            // Debounce search by 300ms
            delay(300)

            // The busy flag is set only after the debounce, so keystrokes that cancel the job
            // during the delay never show a spinner.
            _isSearchingStores.value = true

            try {
                when (val result = apiManager.searchStores(query)) {
                    is pl.jalvirel.kioskapp.network.Result.Success -> {
                        Log.d("KioskViewModel", "Found ${result.data.size} stores")
                        _availableStores.value = result.data
                        _errorMessage.value = null
                    }
                    is pl.jalvirel.kioskapp.network.Result.Failure -> {
                        Log.e("KioskViewModel", "Store search failed: ${result.exception.message}")
                        _errorMessage.value = result.exception.message
                        _availableStores.value = emptyList()
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so that a search cancelled by a newer keystroke is not reported by the
                // generic catch as a search error with an emptied list.
                throw e
            } catch (e: Exception) {
                Log.e("KioskViewModel", "Store search exception", e)
                _errorMessage.value = "Błąd wyszukiwania sklepów"
                _availableStores.value = emptyList()
            } finally {
                _isSearchingStores.value = false
            }
        }
    }

    /**
     * Assign store to device
     */
    fun assignStore(store: Store) {
        viewModelScope.launch {
            _isAssigningStore.value = true

            try {
                Log.d("KioskViewModel", "Assigning store: ${store.name} (ID: ${store.id})")

                // The server assignment comes first and the local save happens only on success, so
                // settings never record a store the server rejected.
                when (val result = apiManager.assignStore(store.id)) {
                    is pl.jalvirel.kioskapp.network.Result.Success -> {
                        Log.d("KioskViewModel", "Store assigned successfully")

                        // Save store assignment to local settings
                        settingsManager.saveStoreAssignment(
                            storeId = store.id,
                            storeName = store.name,
                            storeAddress = store.address,
                            storeNumber = store.storeNumber
                        )

                        _errorMessage.value = null
                        _successMessage.value = "Sklep ${store.name} został pomyślnie przypisany!"

                        // Trigger immediate heartbeat after store assignment
                        Log.d("KioskViewModel", "Triggering immediate heartbeat after store assignment")
                        // The heartbeat is handed to HeartbeatWorker rather than sent inline, so
                        // it is not tied to this coroutine.
                        HeartbeatWorker.triggerImmediateHeartbeat(context)

                        // Transition to Ready state
                        _appState.value = AppState.Ready
                    }
                    is pl.jalvirel.kioskapp.network.Result.Failure -> {
                        Log.e("KioskViewModel", "Store assignment failed: ${result.exception.message}")
                        _errorMessage.value = result.exception.message
                    }
                }
            } catch (e: Exception) {
                Log.e("KioskViewModel", "Store assignment exception", e)
                _errorMessage.value = "Błąd przypisywania sklepu"
            } finally {
                _isAssigningStore.value = false
            }
        }
    }

    /**
     * Update search query
     */
    fun updateStoreSearchQuery(query: String) {
        // The query is stored before searching, so the field reflects input even when the search
        // is skipped for short text.
        _storeSearchQuery.value = query
        searchStores(query)
    }

    /**
     * Logout device
     */
    fun logoutDevice() {
        // Only tokens are cleared; the saved store assignment is kept. The state is set directly,
        // without the network decision.
        tokenManager.clearTokens()
        // Reset app state to Registration
        _appState.value = AppState.Registration
    }
}
