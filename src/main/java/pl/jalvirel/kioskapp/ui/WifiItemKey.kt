/*
 * Turns a list index into the key computed for that network.
 */
package pl.jalvirel.kioskapp.ui

import pl.jalvirel.kioskapp.wifi.WifiNetwork

internal class WifiItemKey(
    private val key: (WifiNetwork) -> Any,
    private val items: List<WifiNetwork>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
