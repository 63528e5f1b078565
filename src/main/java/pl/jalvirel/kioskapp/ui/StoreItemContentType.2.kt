package pl.jalvirel.kioskapp.ui

import pl.jalvirel.kioskapp.network.Store

internal class StoreItemContentType(
    private val contentType: (Store) -> Any?,
    private val items: List<Store>
) : (Int) -> Any? {
    /**
     * Content type of the store at index; throws outside items' range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
