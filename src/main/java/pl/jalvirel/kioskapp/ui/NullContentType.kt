package pl.jalvirel.kioskapp.ui

// Default content type for lazy list items: none
object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
