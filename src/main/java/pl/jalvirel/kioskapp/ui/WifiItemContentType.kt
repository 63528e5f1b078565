/*
 * Maps a list index to its network's content type through the given per-network function.
 */
package pl.jalvirel.kioskapp.ui

import pl.jalvirel.kioskapp.wifi.WifiNetwork

internal class WifiItemContentType(
    private val contentType: (WifiNetwork) -> Any?,
    private val items: List<WifiNetwork>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
