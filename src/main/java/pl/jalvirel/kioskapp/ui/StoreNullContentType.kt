package pl.jalvirel.kioskapp.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal object StoreNullContentType : (Any?) -> Nothing? {
    override fun invoke(
        p1: Any?
    ): Nothing? = null
}
