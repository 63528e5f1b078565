/*
 * Maps a list index to its store's key through the given key function.
 */
package pl.jalvirel.kioskapp.ui

import pl.jalvirel.kioskapp.network.Store

class StoreItemKey(
    private val key: (Store) -> Any,
    private val items: List<Store>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
