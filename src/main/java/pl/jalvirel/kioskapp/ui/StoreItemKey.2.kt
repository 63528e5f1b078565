package pl.jalvirel.kioskapp.ui

import pl.jalvirel.kioskapp.network.Store

internal class StoreItemKey(
    private val key: (Store) -> Any,
    private val items: List<Store>
) : (Int) -> Any {
    /**
     * Key of the store at index; throws IndexOutOfBoundsException outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
