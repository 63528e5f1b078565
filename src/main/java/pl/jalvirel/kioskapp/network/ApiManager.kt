/*
 * Wraps the kiosk backend's HTTP API in suspend functions that return a Result instead of
 * throwing. One Retrofit service is built when ApiManager is constructed, and every network call
 * goes through it. Registration stores the refresh token and serial in TokenManager. Each later
 * call gets a Bearer header from getValidAuthHeader, which calls refreshAccessToken when
 * TokenManager has no usable access token, so registerDevice must succeed before any authorised
 * call can work. Only refreshAccessToken tags its failures with an ErrorType that separates a
 * rejected token from timeouts and lost connectivity; the other calls turn caught exceptions into
 * one generic failure.
 */
package pl.jalvirel.kioskapp.network

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import pl.jalvirel.kioskapp.DeviceInfoCollector
import pl.jalvirel.kioskapp.storage.TokenManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The context is used only to read this app's own package info for the heartbeat. Tokens live in
 * TokenManager, so the only state ApiManager holds is the immutable service.
 */
class ApiManager(
    private val context: Context,
    private val tokenManager: TokenManager,
    private val deviceInfoCollector: DeviceInfoCollector
) {

    /**
     * Built once, during construction, so the base URL is fixed at that moment; changing the
     * server property later has no effect on an existing ApiManager.
     */
    private val apiService: ApiService = createRetrofit().create(ApiService::class.java)

    private fun createRetrofit(): Retrofit {
        // Bodies and headers carry tokens and the activation password, so only the request line is logged
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        // No timeouts are set, so OkHttp's default ten seconds for connect, read and write apply.
        // Going past one raises the SocketTimeoutException that refreshAccessToken reports as
        // NETWORK_TIMEOUT.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .build()

        // Retrofit rejects a base URL that does not end in a slash, so any value given through the
        // server property must end with one as well.
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Sends the serial and activation password without an Authorization header. On success only
     * the refresh token and serial are stored, not an access token, so the first authorised call
     * afterwards goes through refreshAccessToken. Every failure becomes a Failure with a
     * user-facing message and no explicit error type.
     */
    suspend fun registerDevice(serialNumber: String, activationPassword: String): Result<RegisterResponse> {
        return try {
            Log.d(TAG, "Attempting to register device: $serialNumber")

            Log.d(TAG, "Registering device with serial: $serialNumber")
            val request = RegisterRequest(serialNumber, activationPassword)
            val response = apiService.register(request)

            // isSuccessful covers statuses 200 to 299, and a 2xx reply can still fail when its
            // JSON envelope reports success false or leaves out data.
            if (response.isSuccessful) {
                val apiResponse = response.body()
                // The comparison with true is false for a null body and for a success flag that is
                // false or null, so each of these goes to the failure branch.
                if (apiResponse?.success == true && apiResponse.data != null) {
                    Log.d(TAG, "Device registered successfully")
                    // Both writes happen only after success and data have been checked, so a
                    // failed registration leaves TokenManager as it was.
                    tokenManager.saveRefreshToken(apiResponse.data.refreshToken)
                    tokenManager.saveDeviceSerial(serialNumber)
                    Result.Success(apiResponse.data)
                } else {
                    Log.e(TAG, "Registration failed: ${apiResponse?.message}")
                    // The server's own message is passed through when present; the fixed fallback
                    // is used only when the body or its message is null.
                    Result.Failure(Exception(apiResponse?.message ?: "Nieznany błąd"))
                }
            } else {
                // Known statuses map to fixed messages, and any other status keeps its number; for
                // example, a 503 becomes the connection message with "(503)" appended.
                val errorMessage = when (response.code()) {
                    400 -> "Brakujące dane rejestracji"
                    401 -> "Nieprawidłowe hasło aktywacyjne"
                    500 -> "Błąd serwera"
                    else -> "Błąd połączenia (${response.code()})"
                }
                Log.e(TAG, "Registration HTTP error: ${response.code()}")
                Result.Failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Registration exception", e)
            // The caught exception is only logged. Callers get a fixed message, so the real cause
            // (timeout, unknown host, bad JSON) shows only in the log.
            Result.Failure(Exception("Błąd połączenia z serwerem"))
        }
    }

    /**
     * Exchanges the stored refresh token for a new access token and stores it; the refresh token
     * itself is never replaced here. Each failure carries an ErrorType, so callers can tell a case
     * needing re-registration (UNAUTHORIZED) from transient trouble (NETWORK_TIMEOUT,
     * NETWORK_FAILURE, UNKNOWN). No path in this method clears a token.
     */
    suspend fun refreshAccessToken(): Result<RefreshTokenResponse> {
        return try {
            val refreshToken = tokenManager.getRefreshToken()
            // A missing refresh token is reported as UNAUTHORIZED, the same as a server 401,
            // because no refresh can succeed without one. The early return skips the catch
            // handlers.
            if (refreshToken == null) {
                return Result.Failure(
                    Exception("Brak refresh token"),
                    errorType = ErrorType.UNAUTHORIZED
                )
            }

            Log.d(TAG, "Refreshing access token")
            val request = RefreshTokenRequest(refreshToken)
            val response = apiService.refreshToken(request)

            if (response.isSuccessful) {
                val apiResponse = response.body()
                if (apiResponse?.success == true && apiResponse.data != null) {
                    Log.d(TAG, "Access token refreshed successfully")
                    // getValidAuthHeader reads the header back from TokenManager right after a
                    // Success, so this save must happen before the result is returned.
                    tokenManager.saveAccessToken(apiResponse.data.accessToken)
                    Result.Success(apiResponse.data)
                } else {
                    Log.e(TAG, "Token refresh failed: ${apiResponse?.message}")
                    Result.Failure(
                        Exception(apiResponse?.message ?: "Nieznany błąd"),
                        errorType = ErrorType.UNKNOWN
                    )
                }
            } else {
                // Only a 401 is treated as a rejected token. For example, a 503 yields UNKNOWN
                // with "(503)" in the message, so a caller checking for UNAUTHORIZED does not
                // mistake a server outage for a revoked token.
                val statusCode = response.code()
                if (statusCode == 401) {
                    // Server rejected the refresh token
                    Log.e(TAG, "Token refresh HTTP 401 - token actually invalid")
                    Result.Failure(
                        Exception("Refresh token wygasł - wymagana ponowna rejestracja"),
                        errorType = ErrorType.UNAUTHORIZED
                    )
                } else {
                    // Other HTTP errors (500, 503, etc.) - tokens are kept
                    Log.e(TAG, "Token refresh HTTP error: $statusCode")
                    Result.Failure(
                        Exception("Błąd odświeżania tokena ($statusCode)"),
                        errorType = ErrorType.UNKNOWN
                    )
                }
            }
        } catch (e: SocketTimeoutException) {
            // Timeout - server is down/unreachable, tokens are kept
            Log.w(TAG, "Token refresh timeout - server unavailable, keeping tokens")
            // SocketTimeoutException is a subclass of IOException, so this catch must stay ahead
            // of the IOException one. If the two were swapped, timeouts would be reported as
            // NETWORK_FAILURE.
            Result.Failure(
                Exception("Serwer tymczasowo niedostępny"),
                errorType = ErrorType.NETWORK_TIMEOUT
            )
        } catch (e: IOException) {
            // Network error (no connection, connection refused, etc.), tokens are kept
            Log.w(TAG, "Token refresh network error - no connection, keeping tokens")
            // Any other IOException, such as an unknown host or a refused connection, ends here as
            // NETWORK_FAILURE.
            Result.Failure(
                Exception("Brak połączenia sieciowego"),
                errorType = ErrorType.NETWORK_FAILURE
            )
        } catch (e: Exception) {
            // Unexpected error - log it, tokens are kept
            Log.e(TAG, "Token refresh unexpected exception", e)
            // Unlike the catch-all handlers elsewhere in this class, this one puts the original
            // exception message into the message it returns.
            Result.Failure(
                Exception("Nieoczekiwany błąd: ${e.message}"),
                errorType = ErrorType.UNKNOWN
            )
        }
    }

    /**
     * Sends one status report built from DeviceInfoCollector, PackageManager and the caller's app
     * state. All four parameters have empty defaults, so a caller can report device state alone.
     * If a 2xx reply with success true has no data, the result is a default HeartbeatResponse.
     * Cancellation is rethrown rather than turned into a Failure.
     */
    suspend fun sendHeartbeat(
        currentSettingsVersion: Long? = null,
        currentMediaId: Int? = null,
        downloadedMediaIds: List<Int> = emptyList(),
        currentGameVersion: String? = null
    ): Result<HeartbeatResponse> {
        return try {
            // May trigger a token refresh first. If that refresh fails for any reason, the
            // heartbeat fails with the generic authorization message, and the refresh's ErrorType
            // is not passed on.
            val authHeader = getValidAuthHeader()
            if (authHeader == null) {
                return Result.Failure(Exception("Brak autoryzacji"))
            }

            Log.d(TAG, "Sending heartbeat")

            // Use DeviceInfoCollector for comprehensive device metrics
            val deviceInfo = deviceInfoCollector.collectDeviceInfo()

            // Get current app version information from PackageManager
            val packageInfo = try {
                // Flags 0 asks for no extra package data. If this fails, only the version fields
                // are lost: they fall back to "unknown" and null, and the heartbeat is still sent.
                context.packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get PackageInfo", e)
                null
            }

            val currentAppVersion = packageInfo?.versionName ?: "unknown"
            val currentBuildNumber = try {
                // longVersionCode holds versionCodeMajor in its upper 32 bits, and toInt keeps
                // only the lower 32. For example, major 1 with code 42 gives 4294967338, which
                // toInt turns into 42.
                packageInfo?.longVersionCode?.toInt()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get build number", e)
                null
            }

            // Constants for conversions
            val bytesToMegabytes = 1024L * 1024L
            // Both divisors use integer division, so results are truncated: 1,610,612,736 storage
            // bytes log as 1536 MB, and 90,999 ms of uptime becomes 90 seconds.
            val milliSecondsToSeconds = 1000L

            // Check screen on status using DeviceInfoCollector
            val isScreenOn = deviceInfoCollector.isScreenOn()

            // Device fields come from the single collectDeviceInfo result. apiLevel is turned into
            // a string and uptime into whole seconds before sending; screen state and client time
            // are read separately.
            val request = HeartbeatRequest(
                // Device information
                androidVersion = deviceInfo.androidVersion,
                apiLevel = deviceInfo.apiLevel.toString(), // Convert Int to String
                manufacturer = deviceInfo.manufacturer,
                brand = deviceInfo.brand,
                model = deviceInfo.model,
                product = deviceInfo.product,
                connectionType = deviceInfo.connectionType,
                isCharging = deviceInfo.batteryCharging,
                uptimeSeconds = (deviceInfo.uptimeMillis / milliSecondsToSeconds).toInt(), // Convert milliseconds to seconds
                batteryLevel = deviceInfo.batteryLevel,
                currentAppVersion = currentAppVersion, // From PackageManager
                currentBuildNumber = currentBuildNumber, // From PackageManager
                currentMediaVersion = "1.0.0",
                storageUsed = deviceInfo.storageUsedBytes,
                storageFree = deviceInfo.storageFreeBytes,
                storageTotal = deviceInfo.storageTotalBytes,
                totalRam = deviceInfo.totalRamBytes,
                cpuUsage = deviceInfo.cpuUsagePercent,
                memoryUsage = deviceInfo.memoryUsagePercent,
                temperature = deviceInfo.temperatureCelsius,
                batteryTemperature = deviceInfo.batteryTemperatureCelsius,
                clientTime = System.currentTimeMillis(),

                // App state information
                currentSettingsVersion = currentSettingsVersion,
                currentMediaId = currentMediaId,
                downloadedMediaIds = downloadedMediaIds,
                screenOn = isScreenOn,
                currentGameVersion = currentGameVersion,

                // Battery info
                batteryVoltageMv = deviceInfo.batteryVoltageMillivolts,
                batteryTechnology = deviceInfo.batteryTechnology,
                batteryHealth = deviceInfo.batteryHealth,
                batteryPluggedType = deviceInfo.batteryPluggedType,
                batteryStatus = deviceInfo.batteryStatus
            )

            // Log full heartbeat request for debugging
            Log.d(TAG, "========== HEARTBEAT REQUEST DATA ==========")
            Log.d(TAG, "App Info:")
            Log.d(TAG, "  - currentAppVersion: ${request.currentAppVersion}")
            Log.d(TAG, "  - currentBuildNumber: ${request.currentBuildNumber}")
            Log.d(TAG, "Device Info:")
            Log.d(TAG, "  - androidVersion: ${request.androidVersion}")
            Log.d(TAG, "  - apiLevel: ${request.apiLevel}")
            Log.d(TAG, "  - manufacturer: ${request.manufacturer}")
            Log.d(TAG, "  - brand: ${request.brand}")
            Log.d(TAG, "  - model: ${request.model}")
            Log.d(TAG, "  - product: ${request.product}")
            Log.d(TAG, "Battery & Power:")
            Log.d(TAG, "  - batteryLevel: ${request.batteryLevel}%")
            Log.d(TAG, "  - isCharging: ${request.isCharging}")
            Log.d(TAG, "  - batteryStatus: ${request.batteryStatus}")
            Log.d(TAG, "  - batteryPluggedType: ${request.batteryPluggedType}")
            Log.d(TAG, "  - batteryVoltage: ${request.batteryVoltageMv}mV")
            Log.d(TAG, "  - batteryTemperature: ${request.batteryTemperature}°C")
            Log.d(TAG, "  - batteryTechnology: ${request.batteryTechnology}")
            Log.d(TAG, "  - batteryHealth: ${request.batteryHealth}")
            Log.d(TAG, "  - deviceTemperature: ${request.temperature}°C (always 0 - no API)")
            Log.d(TAG, "Network:")
            Log.d(TAG, "  - connectionType: ${request.connectionType}")
            Log.d(TAG, "Storage (system-wide /data partition):")
            // Storage and RAM are converted to megabytes only for this log; the request itself
            // carries raw byte counts.
            Log.d(TAG, "  - storageUsed: ${deviceInfo.storageUsedBytes / bytesToMegabytes} MB")
            Log.d(TAG, "  - storageFree: ${deviceInfo.storageFreeBytes / bytesToMegabytes} MB")
            Log.d(TAG, "  - storageTotal: ${deviceInfo.storageTotalBytes / bytesToMegabytes} MB")
            Log.d(TAG, "RAM (system-wide):")
            Log.d(TAG, "  - totalRam: ${deviceInfo.totalRamBytes / bytesToMegabytes} MB")
            Log.d(TAG, "  - memoryUsage: ${request.memoryUsage}%")
            Log.d(TAG, "CPU:")
            Log.d(TAG, "  - cpuUsage: ${request.cpuUsage}% (0% = unavailable or first measure)")
            Log.d(TAG, "Timing:")
            Log.d(TAG, "  - uptimeSeconds: ${request.uptimeSeconds}s")
            Log.d(TAG, "  - clientTime: ${System.currentTimeMillis()}")
            Log.d(TAG, "Settings & Media:")
            Log.d(TAG, "  - currentSettingsVersion: ${request.currentSettingsVersion}")
            Log.d(TAG, "  - currentMediaId: ${request.currentMediaId}")
            Log.d(TAG, "  - downloadedMediaIds: ${request.downloadedMediaIds}")
            Log.d(TAG, "Screen:")
            Log.d(TAG, "  - screenOn: ${request.screenOn}")
            Log.d(TAG, "===========================================")

            // The header is passed on each call rather than added by an interceptor, so every
            // authorised endpoint must fetch it through getValidAuthHeader before calling the
            // service.
            val response = apiService.heartbeat(authHeader, request)

            if (response.isSuccessful) {
                val apiResponse = response.body()
                if (apiResponse?.success == true) {
                    Log.d(TAG, "Heartbeat sent successfully")
                    // Unlike the other calls, this one accepts a reply without data and
                    // substitutes a default HeartbeatResponse, so a Success here never holds null.
                    Result.Success(apiResponse.data ?: HeartbeatResponse())
                } else {
                    Log.e(TAG, "Heartbeat failed: ${apiResponse?.message}")
                    Result.Failure(Exception(apiResponse?.message ?: "Nieznany błąd"))
                }
            } else {
                val errorMessage = when (response.code()) {
                    // HeartbeatWorker clears the tokens when the message names the 401.
                    401 -> "Brak autoryzacji (401) - wymagane ponowne logowanie"
                    else -> "Błąd heartbeat (${response.code()})"
                }
                Log.e(TAG, "Heartbeat HTTP error: ${response.code()}")
                Result.Failure(Exception(errorMessage))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // This catch comes before the general handler, so cancelling the calling coroutine
            // stops it instead of being reported as a connection failure. The order of the two
            // catch clauses matters.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Heartbeat exception", e)
            Result.Failure(Exception("Błąd połączenia z serwerem"))
        }
    }

    /**
     * Get valid authorization header.
     * Automatically refreshes access token if needed.
     */
    private suspend fun getValidAuthHeader(): String? {
        // Try to get valid token first
        val validToken = tokenManager.getValidAccessToken()

        // The stored access token is used only while TokenManager reports it valid; for example, a
        // token "abc" becomes "Bearer abc".
        if (validToken != null) {
            return "Bearer $validToken"
        }

        // Access token missing or expired - try to refresh
        Log.d(TAG, "Access token missing/expired, attempting refresh")
        // At most one refresh happens per call. On success the header is read from TokenManager,
        // which relies on refreshAccessToken having already saved the new token.
        when (val refreshResult = refreshAccessToken()) {
            is Result.Success -> {
                return tokenManager.getAuthorizationHeader()
            }
            is Result.Failure -> {
                Log.e(TAG, "Failed to refresh token: ${refreshResult.exception.message}")
                // Every refresh failure, whether UNAUTHORIZED or a timeout, becomes null here, and
                // the caller turns that into its generic authorization failure.
                return null
            }
        }
    }

    suspend fun searchStores(query: String): Result<List<Store>> {
        return try {
            // This check comes before the auth header, so a query that is too short never triggers
            // a token refresh or a network call. "a" fails here; "ab" goes to the server, which
            // answers 400 for a query it finds too short.
            if (query.length < 2) {
                return Result.Failure(Exception("Zapytanie musi mieć co najmniej 2 znaki"))
            }

            val authHeader = getValidAuthHeader()
            if (authHeader == null) {
                return Result.Failure(Exception("Brak autoryzacji"))
            }

            Log.d(TAG, "Searching stores with query: $query")
            val response = apiService.searchStores(authHeader, query)

            if (response.isSuccessful) {
                val apiResponse = response.body()
                if (apiResponse?.success == true && apiResponse.data != null) {
                    Log.d(TAG, "Found ${apiResponse.data.size} stores")
                    Result.Success(apiResponse.data)
                } else {
                    Log.e(TAG, "Store search failed: ${apiResponse?.message}")
                    Result.Failure(Exception(apiResponse?.message ?: "Nieznany błąd"))
                }
            } else {
                val errorMessage = when (response.code()) {
                    400 -> "Za krótkie zapytanie - wymagane minimum 2 znaki"
                    401 -> "Brak autoryzacji - wymagane ponowne logowanie"
                    else -> "Błąd wyszukiwania sklepów (${response.code()})"
                }
                Log.e(TAG, "Store search HTTP error: ${response.code()}")
                Result.Failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Store search exception", e)
            Result.Failure(Exception("Błąd połączenia z serwerem"))
        }
    }

    /**
     * Sends the chosen location ID. A 404 is mapped to its own message for a location ID with no
     * active location.
     */
    suspend fun assignStore(locationId: Int): Result<AssignStoreResponse> {
        return try {
            val authHeader = getValidAuthHeader()
            if (authHeader == null) {
                return Result.Failure(Exception("Brak autoryzacji"))
            }

            Log.d(TAG, "Assigning store with location ID: $locationId")
            val request = AssignStoreRequest(locationId)
            val response = apiService.assignStore(authHeader, request)

            if (response.isSuccessful) {
                val apiResponse = response.body()
                if (apiResponse?.success == true && apiResponse.data != null) {
                    Log.d(TAG, "Store assigned successfully: ${apiResponse.data.storeName}")
                    Result.Success(apiResponse.data)
                } else {
                    Log.e(TAG, "Store assignment failed: ${apiResponse?.message}")
                    Result.Failure(Exception(apiResponse?.message ?: "Nieznany błąd"))
                }
            } else {
                val errorMessage = when (response.code()) {
                    400 -> "Nieprawidłowe ID lokalizacji"
                    401 -> "Brak autoryzacji - wymagane ponowne logowanie"
                    404 -> "Nie znaleziono aktywnej lokalizacji o podanym ID"
                    else -> "Błąd przypisywania sklepu (${response.code()})"
                }
                Log.e(TAG, "Store assignment HTTP error: ${response.code()}")
                Result.Failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Store assignment exception", e)
            Result.Failure(Exception("Błąd połączenia z serwerem"))
        }
    }

    /**
     * Sends local settings together with the version the client last saw. A 409 is not a Failure:
     * it returns Success wrapping UpdateSettingsResult.Conflict with the server's settings, so
     * callers must tell the two UpdateSettingsResult cases apart rather than only check for
     * Failure.
     */
    suspend fun updateSettings(
        settings: DeviceSettings,
        currentVersion: Long?
    ): Result<UpdateSettingsResult> {
        return try {
            val authHeader = getValidAuthHeader()
            if (authHeader == null) {
                return Result.Failure(Exception("Brak autoryzacji"))
            }

            Log.d(TAG, "Updating device settings")

            // currentVersion is sent as clientSettingsVersion and may be null.
            val request = UpdateSettingsRequest(
                brightnessScheduleStart = settings.brightnessScheduleStart,
                brightnessScheduleEnd = settings.brightnessScheduleEnd,
                soundEnabled = settings.soundEnabled,
                volumeLevel = settings.volumeLevel,
                clientSettingsVersion = currentVersion
            )

            val response = apiService.updateSettings(authHeader, request)

            if (response.isSuccessful) {
                val apiResponse = response.body()
                if (apiResponse?.success == true && apiResponse.data != null) {
                    Log.d(TAG, "Settings updated successfully")
                    Result.Success(UpdateSettingsResult.Success(apiResponse.data.settings))
                } else {
                    Log.e(TAG, "Settings update failed: ${apiResponse?.message}")
                    Result.Failure(Exception(apiResponse?.message ?: "Nieznany błąd"))
                }
            } else {
                when (response.code()) {
                    // On a non-2xx reply body() is null and the JSON is in errorBody, so the 409
                    // body is parsed by hand below.
                    409 -> {
                        // Conflict - read current server settings from response body; a non-2xx
                        // body is Retrofit's errorBody.
                        val apiResponse = response.errorBody()?.string()?.let {
                            // The anonymous TypeToken subclass keeps the generic arguments that
                            // type erasure would otherwise drop; without them Gson could not build
                            // the nested UpdateSettingsResponse. A malformed body throws to the
                            // outer catch and ends as the generic connection failure.
                            com.google.gson.Gson().fromJson<ApiResponse<UpdateSettingsResponse>>(
                                it, object : com.google.gson.reflect.TypeToken<ApiResponse<UpdateSettingsResponse>>() {}.type
                            )
                        }
                        val conflictData = apiResponse?.data

                        if (conflictData != null) {
                            Log.w(TAG, "Settings conflict - server has newer version")
                            // Carries the settings taken from the 409 body, not the ones this
                            // device sent.
                            Result.Success(UpdateSettingsResult.Conflict(conflictData.settings))
                        } else {
                            Log.e(TAG, "Settings conflict response missing data")
                            Result.Failure(Exception("Konflikt wersji - brak danych z serwera"))
                        }
                    }
                    401 -> {
                        Log.e(TAG, "Settings update unauthorized")
                        Result.Failure(Exception("Brak autoryzacji - wymagane ponowne logowanie"))
                    }
                    else -> {
                        Log.e(TAG, "Settings update HTTP error: ${response.code()}")
                        Result.Failure(Exception("Błąd aktualizacji ustawień (${response.code()})"))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Settings update exception", e)
            Result.Failure(Exception("Błąd połączenia z serwerem"))
        }
    }

    /**
     * Fetches the store this device is assigned to. A 404 gets its own message for a device that
     * has no store, separate from other errors.
     */
    suspend fun getStoreInfo(): Result<StoreInfoResponse> {
        return try {
            val authHeader = getValidAuthHeader()
            if (authHeader == null) {
                return Result.Failure(Exception("Brak autoryzacji"))
            }

            Log.d(TAG, "Fetching store info")
            val response = apiService.getStoreInfo(authHeader)

            if (response.isSuccessful) {
                val apiResponse = response.body()
                if (apiResponse?.success == true && apiResponse.data != null) {
                    Log.d(TAG, "Store info retrieved: ${apiResponse.data.name}")
                    Result.Success(apiResponse.data)
                } else {
                    Log.e(TAG, "Store info failed: ${apiResponse?.message}")
                    Result.Failure(Exception(apiResponse?.message ?: "Nieznany błąd"))
                }
            } else {
                val errorMessage = when (response.code()) {
                    401 -> "Brak autoryzacji - wymagane ponowne logowanie"
                    404 -> "Tablet nie jest przypisany do żadnego sklepu"
                    else -> "Błąd pobierania informacji o sklepie (${response.code()})"
                }
                Log.e(TAG, "Store info HTTP error: ${response.code()}")
                Result.Failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Store info exception", e)
            Result.Failure(Exception("Błąd połączenia z serwerem"))
        }
    }

    /**
     * Sends the installed build number and returns the server's answer whether or not an update
     * exists. Callers must read updateAvailable and the optional update details; no HTTP status
     * gets a message of its own.
     */
    suspend fun checkForUpdate(currentBuildNumber: Int): Result<CheckUpdateResponse> {
        return try {
            val authHeader = getValidAuthHeader()
            if (authHeader == null) {
                return Result.Failure(Exception("Brak autoryzacji"))
            }

            Log.d(TAG, "Checking for app update (current build: $currentBuildNumber)")

            val request = CheckUpdateRequest(currentBuildNumber)
            val response = apiService.checkUpdate(authHeader, request)

            if (response.isSuccessful) {
                val apiResponse = response.body()
                if (apiResponse?.success == true && apiResponse.data != null) {
                    // This branch only chooses what to log; both outcomes return the same Success
                    // below.
                    if (apiResponse.data.updateAvailable) {
                        Log.d(TAG, "Update available: ${apiResponse.data.update?.version}")
                    } else {
                        Log.d(TAG, "No update available")
                    }
                    Result.Success(apiResponse.data)
                } else {
                    Log.e(TAG, "Check update failed: ${apiResponse?.message}")
                    Result.Failure(Exception(apiResponse?.message ?: "Nieznany błąd"))
                }
            } else {
                Log.e(TAG, "Check update HTTP error: ${response.code()}")
                Result.Failure(Exception("Błąd sprawdzania aktualizacji (${response.code()})"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Check update exception", e)
            Result.Failure(Exception("Błąd połączenia z serwerem"))
        }
    }

    suspend fun reportUpdateStatus(request: UpdateStatusRequest): Result<UpdateStatusResponse> {
        return try {
            val authHeader = getValidAuthHeader()
            if (authHeader == null) {
                return Result.Failure(Exception("Brak autoryzacji"))
            }

            // The request is sent unchanged; its status and updateId are read only for this log
            // line.
            Log.d(TAG, "Reporting update status: ${request.status} for update ${request.updateId}")

            val response = apiService.reportUpdateStatus(authHeader, request)

            if (response.isSuccessful) {
                val apiResponse = response.body()
                if (apiResponse?.success == true && apiResponse.data != null) {
                    Log.d(TAG, "Update status reported successfully")
                    Result.Success(apiResponse.data)
                } else {
                    Log.e(TAG, "Report update status failed: ${apiResponse?.message}")
                    Result.Failure(Exception(apiResponse?.message ?: "Nieznany błąd"))
                }
            } else {
                Log.e(TAG, "Report update status HTTP error: ${response.code()}")
                Result.Failure(Exception("Błąd raportowania statusu (${response.code()})"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Report update status exception", e)
            Result.Failure(Exception("Błąd połączenia z serwerem"))
        }
    }

    companion object {
        private const val TAG = "ApiManager"
        /**
         * Because BASE_URL is a getter, the property is read on every access. createRetrofit reads
         * it once per ApiManager, so the property has to be set before construction.
         */
        val BASE_URL get() = serverUrl("https://api.kiosk-backend.example/")

        /** The system property that points the app at another server, such as the backend stand-in. */
        const val SERVER_URL_PROPERTY = "kioskapp.server.url"

        /** The server address from SERVER_URL_PROPERTY when it is set, else the given default. */
        fun serverUrl(default: String): String = System.getProperty(SERVER_URL_PROPERTY) ?: default
    }
}
