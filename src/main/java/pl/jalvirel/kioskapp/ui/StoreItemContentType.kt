package pl.jalvirel.kioskapp.ui

import pl.jalvirel.kioskapp.network.Store

class StoreItemContentType(
    private val contentType: Function1<Store, Any?>,
    private val items: List<Store>
) : Function1<Int, Any?> {
    /**
     * Index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
