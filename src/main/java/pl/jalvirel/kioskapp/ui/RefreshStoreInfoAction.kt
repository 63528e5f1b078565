/*
 * Loads store info from the API into shared Compose states, keeping a refreshing flag raised for
 * the whole call and putting any failure into an error message.
 */
package pl.jalvirel.kioskapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.network.Result
import pl.jalvirel.kioskapp.network.StoreInfoResponse

internal class RefreshStoreInfoAction(
    private val apiManager: ApiManager,
    private val isRefreshing: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val serverStore: MutableState<StoreInfoResponse?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isRefreshing.value = true
        // Clears an earlier error so it is not shown while this refresh runs.
        errorMessage.value = null
        try {
            when (val result = apiManager.getStoreInfo()) {
                is Result.Success -> {
                    serverStore.value = result.data
                    errorMessage.value = null
                }
                is Result.Failure -> {
                    errorMessage.value = result.exception.message
                }
            }
        } catch (e: Exception) {
            // Thrown exceptions get a fixed prefix before their message, while a Result.Failure
            // message is shown as it is.
            errorMessage.value = "B\u0142\u0105d po\u0142\u0105czenia: ${e.message}"
        } finally {
            // Runs on success, failure, a throw or cancellation, so the flag is always lowered.
            isRefreshing.value = false
        }
    }
}
