/*
 * Fills three Compose states for a store screen: the store saved locally, the store info fetched
 * from the server, and an error message. The local value is written first and does not depend on
 * the network call.
 */
package pl.jalvirel.kioskapp.ui

import androidx.compose.runtime.MutableState
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.network.Result
import pl.jalvirel.kioskapp.network.StoreInfoResponse
import pl.jalvirel.kioskapp.storage.AssignedStore
import pl.jalvirel.kioskapp.storage.SettingsManager

suspend fun loadStoreInfo(
    settingsManager: SettingsManager,
    apiManager: ApiManager,
    localStore: MutableState<AssignedStore?>,
    serverStore: MutableState<StoreInfoResponse?>,
    errorMessage: MutableState<String?>
) {
    // Pobierz lokalny sklep
    localStore.value = settingsManager.getAssignedStore()

    // Exceptions from the request are caught here and their message is stored with a
    // connection-error prefix, so they do not reach the caller.
    try {
        // Pobierz informacje z serwera
        when (val result = apiManager.getStoreInfo()) {
            is Result.Success -> {
                serverStore.value = result.data
                // The error is cleared only after a successful fetch.
                errorMessage.value = null
            }
            is Result.Failure -> {
                // serverStore is left unchanged here, so any earlier server data stays next to the
                // new message.
                errorMessage.value = result.exception.message
            }
        }
    } catch (e: Exception) {
        errorMessage.value = "Błąd połączenia: ${e.message}"
    }
}
