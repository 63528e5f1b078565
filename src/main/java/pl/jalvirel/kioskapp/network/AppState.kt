/*
 * Closed set of states the app can be in; only Error carries data, its message.
 */
package pl.jalvirel.kioskapp.network

sealed class AppState {
    object Loading : AppState()
    object Registration : AppState()
    object SetupWiFi : AppState()
    object StoreAssignment : AppState()
    object Ready : AppState()
    object ReadyOffline : AppState()
    object NoInternet : AppState()
    data class Error(val message: String) : AppState()
}
