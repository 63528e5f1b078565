package pl.jalvirel.kioskapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pl.jalvirel.kioskapp.network.Store

internal class StoreItemContent(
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
        // Second argument is false while isAssigning is set; the click lambda is remembered per
        // store and callback.
        NativeStoreItem(
            store,
            !isAssigning,
            remember(onStoreSelect, store) { { onStoreSelect(store) } }
        )
    }
}
