/*
 * Adapts a per-store content type function to the index-based form, looking each index up in
 * items.
 */
package pl.jalvirel.kioskapp.ui

import pl.jalvirel.kioskapp.network.Store

class StoreItemContentType(
    private val contentType: (Store) -> Any?,
    private val items: List<Store>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
