/*
 * Builds the rows of lazy store lists. In the first row type, a click asks the API to assign that
 * store, then saves the assignment locally and reports it, while shared states disable the rows
 * and carry any error text. The second row type only passes the chosen store to a callback.
 */
package pl.jalvirel.kioskapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.network.Result
import pl.jalvirel.kioskapp.network.Store
import pl.jalvirel.kioskapp.storage.SettingsManager

class StoreItemContent(
    private val items: List<Store>,
    private val coroutineScope: CoroutineScope,
    private val apiManager: ApiManager,
    private val settingsManager: SettingsManager,
    private val onStoreAssigned: (Store) -> Unit,
    private val isAssigning: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be below items.size or this throws.
        val store = items[index]
        // Rows are disabled while any assignment started from this list is in progress.
        StoreItem(store, !isAssigning.value, {
            coroutineScope.launch {
                isAssigning.value = true
                errorMessage.value = null
                try {
                    when (val result = apiManager.assignStore(store.id)) {
                        is Result.Success -> {
                            // The assignment is saved locally only after the server accepts it, so
                            // a Failure leaves settings untouched.
                            settingsManager.saveStoreAssignment(
                                store.id,
                                store.name,
                                store.address,
                                store.storeNumber
                            )
                            // Called only after the save call has returned.
                            onStoreAssigned(store)
                        }
                        is Result.Failure -> {
                            errorMessage.value = result.exception.message
                        }
                    }
                } catch (e: Exception) {
                    errorMessage.value = "B\u0142\u0105d przypisywania: ${e.message}"
                } finally {
                    // Clears the flag whatever the outcome, which enables the rows again.
                    isAssigning.value = false
                }
            }
        })
    }
}

/**
 * The store row of the store assignment list.
 */
internal class StoreAssignmentItemContent(
    private val items: List<Store>,
    private val isAssigning: Boolean,
    private val onStoreSelect: (Store) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val store = items[index]
        // The click lambda is remembered per callback and store, so recomposition reuses the same
        // instance unless one of them changes.
        NativeStoreItem(
            store,
            !isAssigning,
            remember(onStoreSelect, store) { { onStoreSelect(store) } }
        )
    }
}
