/*
 * Returns null for any item, ignoring the argument entirely.
 */
package pl.jalvirel.kioskapp.ui

internal object WifiNullContentType : (Any?) -> Nothing? {
    override fun invoke(
        item: Any?
    ): Nothing? = null
}
