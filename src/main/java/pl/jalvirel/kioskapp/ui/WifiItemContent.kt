/*
 * Draws one Wi-Fi row for a list index: open networks go straight to onNetworkClick, while secured
 * ones are stored in the shared dialog state instead.
 */
package pl.jalvirel.kioskapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pl.jalvirel.kioskapp.wifi.WifiNetwork
import pl.jalvirel.kioskapp.wifi.WifiNetworkItem

internal class WifiItemContent(
    private val items: List<WifiNetwork>,
    private val onNetworkClick: (WifiNetwork) -> Unit,
    private val showPasswordDialog: MutableState<WifiNetwork?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val network = items[index]
        // remember is keyed on the network and callback, so the same click lambda is reused across
        // recompositions until either changes.
        val onClick = remember(network, onNetworkClick) {
            {
                // Secured networks ask for a password first
                if (!network.isOpen) {
                    showPasswordDialog.value = network
                } else {
                    onNetworkClick(network)
                }
            }
        }
        WifiNetworkItem(network, onClick)
    }
}
